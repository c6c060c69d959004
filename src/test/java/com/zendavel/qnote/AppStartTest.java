package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;

import org.junit.Test;

/**
 * The app from its own start against the stand-in notes server; every screen reached is drawn to
 * target/screens (or -Dscreens.dir). `mvn -B test -Dtest=AppStartTest`.
 */
public class AppStartTest extends AppStartBase {

	@Test
	public void launchThenLoginShowsTheServersBooks() throws Exception {
		new BookApi(host).mk(serverSid, "Travel");

		BookActivity books = loginFromStart();

		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.booklistview);
		assertTrue(texts(list).toString(), texts(list).contains("Travel"));
		assertTrue(texts(list).toString(), texts(list).contains("My Notebook"));
	}

	@Test
	public void bookOpensNotePanelThenPageListThenPageViewer() throws Exception {
		PageAddInput page = new PageAddInput();
		page.setNote_id(defaultNoteOnServer());
		page.setPage_name("Trip plan");
		page.setContent("<body><div>Pack the tent</div></body>");
		new PageApi(host).mk(serverSid, page);
		BookActivity books = loginFromStart();

		clickRow((AdapterView<?>) books.findViewById(R.id.booklistview), "My Notebook");
		settle();
		assertTrue(books.getSlidingMenu().isSecondaryMenuShowing());
		snap(books);
		clickRow((AdapterView<?>) books.findViewById(R.id.notelistview), "My Note");
		Activity pages = follow(books);
		assertEquals(PageListActivity.class, pages.getClass());
		clickRow((AdapterView<?>) pages.findViewById(R.id.pagelistview), "Trip plan");
		Activity viewer = follow(pages);

		assertEquals(PageActivity.class, viewer.getClass());
		WebView web = (WebView) viewer.findViewById(R.id.page_webview);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Pack the tent"));
	}

	private int defaultNoteOnServer() {
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData()) {
			if (Boolean.TRUE.equals(b.getIs_default()))
				return new NoteApi(host).get_list(serverSid, b.getBook_id()).getData().get(0).getNote_id();
		}
		throw new AssertionError("no default book on the server");
	}
}
