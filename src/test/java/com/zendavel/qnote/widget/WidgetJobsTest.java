package com.zendavel.qnote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home-screen widgets as a launcher drives them: the provider's onUpdate builds the views,
 * a tap fires the view's PendingIntent back to the provider, and the provider's launch of
 * WidgetDummyActivity ends in the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void toolbarPhotoButtonOpensTheEditorInTheDefaultNote() {
		ScreensFixture f = ScreensFixture.login(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetToolBar.class, R.layout.widget_toolbar_layout);

		Intent dummy = tap(widgets.getViewFor(id), R.id.photo_button);
		assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertEquals(2, dummy.getIntExtra("pageType", -1));
		runDummy(dummy);

		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 3, started.size());
		Intent book = started.get(0);
		assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
		assertEquals(f.bookCID, book.getBundleExtra("bookListBundle").getInt("bookID"));
		Intent list = started.get(1);
		assertEquals(PageListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(f.noteCID, list.getBundleExtra("pageListBundle").getInt("noteID"));
		Intent editor = started.get(2);
		assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(f.noteCID, editor.getBundleExtra("pageEditorBundle").getInt("noteID"));
		assertEquals(f.bookCID, editor.getBundleExtra("pageEditorBundle").getInt("bookID"));
		assertEquals(2, editor.getBundleExtra("pageEditorBundle").getInt("pageType"));
	}

	@Test
	public void listWidgetShowsRecentPagesOpensATappedPageAndRefreshesWhenAPageGoes() throws Exception {
		ScreensFixture f = ScreensFixture.login(app);
		DataChangedRecorder changes = DataChangedRecorder.install(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetListView.class, R.layout.widget_listview_layout);
		View widget = widgets.getViewFor(id);

		Intent dummy = tap(widget, R.id.note_btn);
		assertEquals(1, dummy.getIntExtra("pageType", -1));

		ListView list = (ListView) widget.findViewById(R.id.widget_listview);
		CollectionHost host = CollectionHost.show(list, ListWidgetService.class);
		assertEquals(2, host.factory.getCount());
		int row = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.page_title);
			if ("Tasks".equals(title.getText().toString()))
				row = i;
		}
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
		dummy = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertEquals(f.taskPageCID, dummy.getIntExtra("pageID", -1));
		runDummy(dummy);
		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 3, started.size());
		assertEquals(BookActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(PageListActivity.class.getName(), started.get(1).getComponent().getClassName());
		Intent page = started.get(2);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(f.taskPageCID, page.getBundleExtra("pageViewerBundle").getInt("pageID"));
		assertEquals(f.noteCID, page.getBundleExtra("pageViewerBundle").getInt("noteID"));

		DBUtilityAP.deletePageByPageCID(app, f.taskPageCID);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changes.changed(id, R.id.widget_listview));
		host.factory.onDataSetChanged();
		assertEquals(1, host.factory.getCount());
	}

	/** The activities started since the last call, oldest first. */
	private List<Intent> startedInOrder() {
		List<Intent> started = new ArrayList<Intent>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			started.add(0, i);
		return started;
	}

	/** Clicks a widget view and delivers the broadcast; returns the activity the provider started. */
	private Intent tap(View widgetView, int viewId) {
		View button = widgetView.findViewById(viewId);
		assertNotNull(button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	/**
	 * Runs WidgetDummyActivity as the system starts it from a widget: in a new task of its own,
	 * so it is both the base and the top of that task.
	 */
	private void runDummy(Intent dummy) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, WidgetDummyActivity.class);
		task.topActivity = task.baseActivity;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		Robolectric.buildActivity(WidgetDummyActivity.class, dummy).create();
	}
}
