package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.syncservice.SyncService2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;

/**
 * The app (AppStartBase) with a saved login, as LoginActivity leaves it: the launcher QNote opens
 * BookActivity and the sync service drains the queue. The screens' own AsyncTasks run inline; the
 * sync actions keep their own executor thread.
 */
public abstract class BooksTestBase extends AppStartBase {
	protected int settingID;

	@Before
	public void savedLogin() throws Exception {
		if (System.getProperty("books.log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		settingID = saveLogin();
		ScreensFixture.runAsyncTasksInline();
	}

	/** The texts a list's rows show in one of their views, top to bottom. */
	protected List<String> names(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		return out;
	}

	/** Launched with the saved login: the book list, its first sync done and its session open. */
	protected BookActivity startApp() throws Exception {
		Activity books = launch();
		assertEquals(BookActivity.class, books.getClass());
		assertTrue("BookActivity starts the sync service", SyncService2.isServiceRunning());
		waitFor("the sync service's session", new Callable<Boolean>() {
			public Boolean call() {
				return app.getUser_2() != null;
			}
		});
		settle();
		return (BookActivity) books;
	}
}
