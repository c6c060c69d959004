/*
 * Drives the home-screen widgets end to end under Robolectric. A widget is created through the
 * AppWidgetManager shadow and a view in it is clicked. The main looper is then idled so the
 * click's broadcast reaches the provider, and the activity the provider started is taken from the
 * application shadow. runDummy creates WidgetDummyActivity against a faked running task, and
 * startedInOrder reads back the screens it opened. CollectionHost supplies the list and stack
 * rows, and DataChangedRecorder catches reload requests. The started-activity queue is shared by
 * all helpers, so tests drain it with startedInOrder before the step they check.
 */
package com.zendavel.qnote.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.Logout;
import com.zendavel.qnote.QFragmentActivity;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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

	/**
	 * CollectionHost keeps every factory it binds in a static list, so this destroys them after
	 * each test and keeps one test's factories out of the next.
	 */
	@After
	public void removeWidgetFactories() throws Exception {
		CollectionHost.releaseAll();
	}

	@Test
	public void toolbarButtonsReachTheEditorInTheDefaultNote() {
		// Logging in through the fixture gives a saved account with a book and note whose ids the
		// launched screens must carry.
		ScreensFixture f = ScreensFixture.login(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetToolBar.class, R.layout.widget_toolbar_layout);

		// The buttons are in pageType order: note 1, photo 2, record 3, attachment 4, which
		// matches i + 1 in the loop.
		int[] buttons = { R.id.note_btn, R.id.photo_button, R.id.record_btn, R.id.attachment_btn };
		for (int i = 0; i < buttons.length; i++) {
			Intent dummy = tap(widgets.getViewFor(id), buttons[i]);
			assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
			assertEquals(i + 1, dummy.getIntExtra("pageType", -1));
		}
		// Only the photo tap is carried through, and its pageType 2 must reach the editor bundle
		// below.
		runDummy(tap(widgets.getViewFor(id), R.id.photo_button));

		// The dummy opens three screens in this order: the book, its page list, then the editor
		// for the fixture's note.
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
		// Installed before the widget exists, so every later notify call from the app goes to the
		// recorder.
		DataChangedRecorder changes = DataChangedRecorder.install(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetListView.class, R.layout.widget_listview_layout);
		View widget = widgets.getViewFor(id);

		// The list widget has its own note button, which gives pageType 1 like the toolbar's.
		Intent dummy = tap(widget, R.id.note_btn);
		assertEquals(1, dummy.getIntExtra("pageType", -1));

		// show binds ListWidgetService, which builds the rows, and lays them out in the widget's
		// own ListView so they can be clicked.
		CollectionHost host = CollectionHost.show(widgets, id, R.id.widget_listview, ListWidgetService.class);
		// The fixture's two recent pages give two rows.
		assertEquals(2, host.factory.getCount());
		// The row tap goes through the list's template PendingIntent and ends in a dummy launch
		// carrying that page's id.
		dummy = tapRow((ListView) widget.findViewById(R.id.widget_listview), "Tasks");
		assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertEquals(f.taskPageCID, dummy.getIntExtra("pageID", -1));
		runDummy(dummy);
		// As from the toolbar, the page opens after its book and page list, with the note id in
		// the viewer bundle.
		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 3, started.size());
		assertEquals(BookActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(PageListActivity.class.getName(), started.get(1).getComponent().getClassName());
		Intent page = started.get(2);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(f.taskPageCID, page.getBundleExtra("pageViewerBundle").getInt("pageID"));
		assertEquals(f.noteCID, page.getBundleExtra("pageViewerBundle").getInt("noteID"));

		// Deleting the page queues work on the main looper. Idling runs it, and the app must then
		// ask for this widget's list to reload.
		DBUtilityAP.deletePageByPageCID(app, f.taskPageCID);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changes.changed(id, R.id.widget_listview));
		// The recorder only records, so the test does the launcher's part and has the factory
		// reload, which leaves one row.
		host.factory.onDataSetChanged();
		assertEquals(1, host.factory.getCount());
	}

	@Test
	public void stackWidgetsKeepTheirOwnRecentPagesAndACardOpensItsPage() throws Exception {
		ScreensFixture f = ScreensFixture.login(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two stack widgets from the same provider, each with its own service intent and so its
		// own factory.
		int[] ids = widgets.createWidgets(QNoteWidgetStackView.class, R.layout.widget_stackview_layout, 2);

		Intent dummy = tap(widgets.getViewFor(ids[0]), R.id.record_btn);
		assertEquals(3, dummy.getIntExtra("pageType", -1));

		// Only the first widget's stack is laid out. The second factory is bound straight from its
		// own intent so the counts can be compared.
		CollectionHost first = CollectionHost.show(widgets, ids[0], R.id.widget_stackview, StackWidgetService.class);
		CollectionHost second = CollectionHost.bind(CollectionHost.serviceIntentOf(widgets, ids[1]),
				StackWidgetService.class);
		assertEquals(2, first.factory.getCount());
		assertEquals(2, second.factory.getCount());
		// Removing the second widget destroys its factory; the first widget keeps its cards.
		second.factory.onDestroy(second.serviceIntent);
		assertEquals(2, first.factory.getCount());

		// The first card image found in the laid-out stack is clicked, and its title is read from
		// the same parent view. Which page is in front is not set by the test, so the expected id
		// follows that title.
		View stack = widgets.getViewFor(ids[0]).findViewById(R.id.widget_stackview);
		View card = stack.findViewById(R.id.recent_img);
		String title = ((TextView) ((View) card.getParent()).findViewById(R.id.recent_title)).getText().toString();
		card.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dummy = shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetDummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertEquals("Tasks".equals(title) ? f.taskPageCID : f.calendarPageCID, dummy.getIntExtra("pageID", -1));
	}

	@Test
	public void widgetTapOverAnOpenScreenAsksAndOkOpensThePage() throws Exception {
		ScreensFixture f = ScreensFixture.login(app);
		// setup takes the app screen to resumed, standing for a screen the user has open.
		ActivityController<QFragmentActivity> screen = Robolectric.buildActivity(QFragmentActivity.class).setup();
		// Drains the launches made by setup, so the next check sees only the widget's.
		startedInOrder();

		// A list row's launch joins the app's task, on top of the open screen.
		runDummy(tapRecentPage("Calendar"), new ComponentName(app, BookActivity.class));
		// With a screen already open, the dummy starts nothing itself; the page is opened later
		// from the screen.
		assertTrue(startedInOrder().isEmpty());

		// Pausing and resuming the open screen is what brings up the widget dialog.
		screen.pause().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// OK opens the page with its book and list, and the app's stored widget page id is back at
		// -1 afterwards.
		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 3, started.size());
		assertEquals(BookActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(PageListActivity.class.getName(), started.get(1).getComponent().getClassName());
		assertEquals(PageActivity.class.getName(), started.get(2).getComponent().getClassName());
		assertEquals(f.calendarPageCID, started.get(2).getBundleExtra("pageViewerBundle").getInt("pageID"));
		assertEquals(-1, ((GlobalSettingsApplication) app).getWidgetPageId());
	}

	// Rules and branches the widget jobs rest on.

	@Test
	public void withNoSavedLoginAWidgetButtonOpensTheLoginScreen() {
		// No fixture login here, so no account is saved and the tap must lead to the login screen
		// alone.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetToolBar.class, R.layout.widget_toolbar_layout);
		runDummy(tap(widgets.getViewFor(id), R.id.note_btn));
		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 1, started.size());
		assertEquals(LoginActivity.class.getName(), started.get(0).getComponent().getClassName());
		// The login launch clears the task, so no other app screen stays under it.
		assertTrue((started.get(0).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
	}

	@Test
	public void cancelInTheWidgetDialogStaysOnTheScreenAndDropsTheTap() throws Exception {
		ScreensFixture.login(app);
		ActivityController<QFragmentActivity> screen = Robolectric.buildActivity(QFragmentActivity.class).setup();
		runDummy(tapRecentPage("Tasks"), new ComponentName(app, BookActivity.class));
		startedInOrder();

		// Cancel starts nothing and resets the stored widget page id, just as OK does.
		screen.pause().resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(startedInOrder().isEmpty());
		assertEquals(-1, ((GlobalSettingsApplication) app).getWidgetPageId());

		// After the dialog shadow is cleared, a further resume shows no dialog, so the cancelled
		// tap is not offered again.
		ShadowAlertDialog.reset();
		screen.pause().resume();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSlidingMenuScreenInFrontOpensTheWidgetTapWithoutAsking() throws Exception {
		ScreensFixture f = ScreensFixture.login(app);
		// Unlike QFragmentActivity, this screen opens the widget's page on resume with no dialog,
		// so three launches follow at once.
		ActivityController<QSlidingFragmentActivity> screen =
				Robolectric.buildActivity(QSlidingFragmentActivity.class).setup();
		runDummy(tapRecentPage("Tasks"), new ComponentName(app, BookActivity.class));
		startedInOrder();

		screen.pause().resume();
		List<Intent> started = startedInOrder();
		assertEquals(started.toString(), 3, started.size());
		Intent page = started.get(2);
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(f.taskPageCID, page.getBundleExtra("pageViewerBundle").getInt("pageID"));
	}

	@Test
	public void aRecentPageWhoseCoverIsNotOnTheDeviceStillShowsItsRow() throws Exception {
		ScreensFixture f = ScreensFixture.login(app);
		// Points the task page's cover at a file path that does not exist on the test device.
		ContentValues cover = new ContentValues();
		cover.put("p_cover_url", "/sdcard/Qnotes/thumb/not-downloaded.jpg");
		app.getContentResolver().update(QNoteProvider.uriPageTable, cover, "cp_id = ?",
				new String[] { String.valueOf(f.taskPageCID) });
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetListView.class, R.layout.widget_listview_layout);

		CollectionHost.show(widgets, id, R.id.widget_listview, ListWidgetService.class);
		ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.widget_listview);
		// show measured the list at 800 by 1600 pixels, which is room for both rows.
		assertEquals(2, list.getChildCount());
		boolean shown = false;
		// shown ends true only if the last row with a visible image is the task page's row. So
		// that row keeps a visible image even though its cover file is missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			View image = list.getChildAt(i).findViewById(R.id.widget_image);
			if (image.getVisibility() == View.VISIBLE)
				shown = "Tasks".equals(((TextView) list.getChildAt(i).findViewById(R.id.page_title)).getText().toString());
		}
		assertTrue(shown);
	}

	@Test
	public void aSettingsChangeReloadsTheStackAndKeepsItsButtonsAndCards() throws Exception {
		ScreensFixture.login(app);
		DataChangedRecorder changes = DataChangedRecorder.install(app);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetStackView.class, R.layout.widget_stackview_layout);

		// Logging out stands as the settings change. Idling runs its work, and the login launch it
		// makes is then drained.
		Logout.backToLoginActivity(app);
		shadowOf(Looper.getMainLooper()).idle();
		startedInOrder();
		assertTrue(changes.changed(id, R.id.widget_stackview));

		// The launcher builds the widget again from its last views, e.g. after a restart.
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
		// The rebuilt views still name the stack's service, and the buttons still fire: attachment
		// gives pageType 4.
		assertNotNull(CollectionHost.serviceIntentOf(widgets, id));
		Intent dummy = tap(widgets.getViewFor(id), R.id.attachment_btn);
		assertEquals(4, dummy.getIntExtra("pageType", -1));
	}

	/** Places a list widget and taps its recent page with this title; returns the launch. */
	private Intent tapRecentPage(String title) throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(QNoteWidgetListView.class, R.layout.widget_listview_layout);
		CollectionHost.show(widgets, id, R.id.widget_listview, ListWidgetService.class);
		return tapRow((ListView) widgets.getViewFor(id).findViewById(R.id.widget_listview), title);
	}

	private Intent tapRow(ListView list, String title) {
		// The last row whose title matches is clicked through the list's item-click handling, and
		// idling delivers the resulting broadcast.
		int row = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.page_title);
			if (title.equals(text.getText().toString()))
				row = i;
		}
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	/** The activities started since the last call, oldest first. */
	private List<Intent> startedInOrder() {
		// The application shadow hands back the most recent start first, so inserting each one at
		// index 0 leaves the list oldest first.
		List<Intent> started = new ArrayList<Intent>();
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			started.add(0, i);
		return started;
	}

	/** Clicks a widget view and delivers the broadcast; returns the activity the provider started. */
	private Intent tap(View widgetView, int viewId) {
		// The click fires the view's PendingIntent. Idling the main looper delivers it to the
		// provider, which starts the dummy.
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
		runDummy(dummy, new ComponentName(app, WidgetDummyActivity.class));
	}

	/** Runs WidgetDummyActivity on top of a task whose base is taskBase. */
	private void runDummy(Intent dummy, ComponentName taskBase) {
		// The activity manager shadow reports just this one task, so what the dummy reads of
		// running tasks is this base and this top.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = taskBase;
		task.topActivity = new ComponentName(app, WidgetDummyActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		// Only create runs, so the launches checked afterwards come from the dummy's onCreate.
		Robolectric.buildActivity(WidgetDummyActivity.class, dummy).create();
	}
}
