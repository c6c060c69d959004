/*
 * Walks the offline trial from the login screen. startTrial enters it, addPage goes through book,
 * note, page list and editor, and bind logs in to the notes server from the slide menu's bind
 * entry on BindActivity. After binding, the tests read the trial Settings row and the server ids
 * on the trial's newest book, note and page rows (trialServerID), and fetch those ids from the
 * server through the api classes. startTrialAgain logs out of the NAS account and re-enters the
 * trial, so the later sync and unbind steps act on the same trial data. The pageList field is set
 * by addPage and is only meaningful after it.
 */
package com.zendavel.qnote.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.syncservice.SyncService2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The offline trial from the app's own start (the login screen's trial entry), binding its books,
 * notes and pages to the stand-in notes server on loopback, syncing the bound NAS again, and
 * unbinding.
 */
public class TrialTest extends AppStartBase {
	/** The page list addPage went through. */
	private AdapterView<?> pageList;

	@Test
	public void trialEntryOpensLocalBooks_bookNotePageStayLocal() throws Exception {
		BookActivity books = startTrial();

		assertTrue(app.getIsTrialVersion());
		Cursor trial = DBUtilityAP.queryTrialSettingsCursor(app);
		assertEquals(1, trial.getCount());
		assertEquals(app.getSettingID(), DBUtilityAP.getFieldID(trial, "Settings_ID"));
		assertEquals(1, DBUtilityAP.getFieldID(trial, "Settings_Current_User"));
		trial.close();
		AdapterView<?> bookList = (AdapterView<?>) books.findViewById(R.id.booklistview);
		String book = app.getString(R.string.trial_book);
		// texts is the assertion message so a failing check shows what the list holds.
		assertTrue(texts(bookList).toString(), texts(bookList).contains(book));
		// The slide menu offers binding instead of sync.
		assertEquals(View.VISIBLE, books.findViewById(R.id.sidebar_bind_layout).getVisibility());

		// A new book.
		books.findViewById(R.id.add_book_button).performClick();
		step();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK without a name adds a book listed as unnamed_book.
		step();
		assertTrue(texts(bookList).toString(), texts(bookList).contains(app.getString(R.string.unnamed_book)));
		// Sharing a book is hidden in the trial.
		rowShowing(bookList, book).findViewById(R.id.btn_book_setting).performClick();
		// popupItems reads the string ids of the book's popup menu and dismisses it.
		List<Integer> bookMenu = popupItems();
		assertTrue(bookMenu.contains(R.string.rename));
		assertFalse(bookMenu.contains(R.string.book_share) || bookMenu.contains(R.string.book_share_modify));

		// A new note in the sample book.
		clickRow(bookList, book);
		// The note list is looked up from the activity's root view after the book row click.
		View notePanel = books.getWindow().getDecorView().getRootView();
		notePanel.findViewById(R.id.add_note_btn).performClick();
		step();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		AdapterView<?> notes = (AdapterView<?>) notePanel.findViewById(R.id.notelistview);
		assertTrue(texts(notes).toString(), texts(notes).contains(app.getString(R.string.unnamed_note)));

		addPage(books, "Local page");

		// The new page must be the only local page not yet synced.
		Cursor page = DBUtilityAP.queryNonSyncPage(app, app.getSettingID());
		assertEquals(1, page.getCount());
		assertEquals("Local page", DBUtilityAP.getFieldText(page, "page_name"));
		page.close();
		// A public link, image quality and encryption are hidden in the trial.
		rowShowing(pageList, "Local page").findViewById(R.id.btn_page_setting).performClick();
		List<Integer> pageMenu = popupItems();
		assertTrue(pageMenu.toString(), pageMenu.contains(R.string.page_delete));
		assertFalse(pageMenu.contains(R.string.page_make_public) || pageMenu.contains(R.string.page_share_public));

		// In the trial the sync service is not running and nothing is queued.
		assertFalse(SyncService2.isServiceRunning());
		Cursor queued = DBUtilityAP.queryAllNonSyncData(app);
		assertEquals(0, queued.getCount());
		queued.close();
	}

	@Test
	public void bindUploadsTrialBooksNotesPages() throws Exception {
		BookActivity books = startTrial();
		// Binding starts from the page screen that addPage returns.
		Activity page = addPage(books, "Local page");

		Activity bind = bind(page);

		assertEquals(app.getString(R.string.login_success), resultMessage());
		int nasID = nasSettingID();
		// The trial row records the NAS Settings row it was bound to.
		assertEquals(nasID, trialField("Settings_TargetBindNasID"));
		// The trial's newest book, note and page rows must each carry a server id that the server
		// resolves to the trial names.
		assertEquals(app.getString(R.string.trial_book), new BookApi(host).read(serverSid, trialServerID("BookTable", "sb_id", "book_setingID")).getData().getBook_name());
		assertEquals(app.getString(R.string.trial_note), new NoteApi(host).read(serverSid, trialServerID("NoteTable", "sn_id", "n_settingID")).getData().getNote_name());
		assertEquals("Local page", new PageApi(host).read(serverSid, trialServerID("PageTable", "sp_id", "p_settingID")).getData().getPage_name());

		// OK reopens the notes on the bound NAS, which now holds the trial book.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK on the result opens a BookActivity for the NAS account, out of trial mode.
		BookActivity nasBooks = (BookActivity) follow(bind);
		assertFalse(app.getIsTrialVersion());
		assertEquals(nasID, app.getSettingID());
		AdapterView<?> list = (AdapterView<?>) nasBooks.findViewById(R.id.booklistview);
		assertTrue(texts(list).toString(), texts(list).contains(app.getString(R.string.trial_book)));
	}

	@Test
	public void syncBoundNasAgain_thenUnbind() throws Exception {
		BookActivity books = startTrial();
		Activity bind = bind(books);
		assertEquals(app.getString(R.string.login_success), resultMessage());
		int nasID = nasSettingID();

		// Back in the trial: its new page goes to the bound NAS from the slide menu's bind settings.
		books = startTrialAgain(bind);
		Activity page = addPage(books, "Second page");
		page.findViewById(R.id.slide_bind_setting).performClick();
		step();
		clickDialogMenu(R.string.sync_bind_nas_2);
		waitForResult();
		assertEquals(app.getString(R.string.login_success), resultMessage());
		// The second sync keeps the same bound NAS.
		assertEquals(nasID, trialField("Settings_TargetBindNasID"));
		assertEquals("Second page", new PageApi(host).read(serverSid, trialServerID("PageTable", "sp_id", "p_settingID")).getData().getPage_name());

		// Unbind: the trial's server ids are cleared and the bound NAS forgotten.
		books = startTrialAgain(page);
		books.findViewById(R.id.slide_bind_setting).performClick();
		step();
		clickDialogMenu(R.string.cancel_bind);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForResult();
		assertEquals(app.getString(R.string.unbind_success), resultMessage());
		assertEquals(-1, trialField("Settings_TargetBindNasID"));
		// No book, note or page row of the trial keeps a positive server id.
		assertEquals(0, count("SELECT * FROM BookTable WHERE sb_id > 0 AND book_setingID = " + trialField("Settings_ID")));
		assertEquals(0, count("SELECT * FROM NoteTable WHERE sn_id > 0 AND n_settingID = " + trialField("Settings_ID")));
		assertEquals(0, count("SELECT * FROM PageTable WHERE sp_id > 0 AND p_settingID = " + trialField("Settings_ID")));
		// The slide menu label is back to bind_nas.
		assertEquals(app.getString(R.string.bind_nas), ((TextView) books.findViewById(R.id.slide_binding_text)).getText().toString());
	}

	private BookActivity startTrial() throws Exception {
		Activity login = launch();
		assertEquals(LoginActivity.class, login.getClass());
		login.findViewById(R.id.login_trial_button).performClick();
		return (BookActivity) follow(login);
	}

	/**
	 * OK on the bind result opens the NAS account's books; its slide menu logs out, and the login
	 * screen's trial entry returns to the trial.
	 */
	private BookActivity startTrialAgain(Activity from) throws Exception {
		// The latest dialog here is the bind result; its OK opens the NAS books.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity nas = follow(from);
		nas.findViewById(R.id.logout2).performClick();
		step();
		// Logout asks for confirmation, and its OK leads to the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity login = follow(nas);
		login.findViewById(R.id.login_trial_button).performClick();
		BookActivity books = (BookActivity) follow(login);
		assertTrue(app.getIsTrialVersion());
		return books;
	}

	/**
	 * The sample note's page list, a new page saved there from the editor, and the page then shown
	 * (whose slide menu the bind uses).
	 */
	private Activity addPage(BookActivity books, String title) throws Exception {
		AdapterView<?> bookList = (AdapterView<?>) books.findViewById(R.id.booklistview);
		clickRow(bookList, app.getString(R.string.trial_book));
		AdapterView<?> notes = (AdapterView<?>) books.getWindow().getDecorView().getRootView().findViewById(R.id.notelistview);
		clickRow(notes, app.getString(R.string.trial_note));
		PageListActivity pages = (PageListActivity) follow(books);
		pages.findViewById(R.id.add_page_button).performClick();
		QNoteEditorActivity editor = (QNoteEditorActivity) follow(pages);
		((EditText) editor.findViewById(R.id.page_title)).setText(title);
		editor.findViewById(R.id.editor_btn_test).performClick();
		// Stored for rowShowing, which the first test calls on the page list after this returns.
		pageList = (AdapterView<?>) pages.findViewById(R.id.pagelistview);
		// Saving in the editor opens the page screen, which is returned.
		return follow(editor);
	}

	/** The slide menu's bind entry, then the NAS login on BindActivity. */
	private Activity bind(Activity from) throws Exception {
		from.findViewById(R.id.instant_bind).performClick();
		Activity bind = follow(from);
		assertEquals(BindActivity.class, bind.getClass());
		// The trial block on BindActivity is hidden when it is opened for binding.
		assertEquals(View.GONE, bind.findViewById(R.id.trail_layout).getVisibility());
		// An alert is up on arrival and is dismissed with OK before the login fields are filled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((EditText) bind.findViewById(R.id.login_host)).setText("127.0.0.1");
		((EditText) bind.findViewById(R.id.login_port)).setText(String.valueOf(notesServer.getPort()));
		((EditText) bind.findViewById(R.id.login_username)).setText(USER);
		((EditText) bind.findViewById(R.id.login_password)).setText(PASSWORD);
		bind.findViewById(R.id.login_button).performClick();
		// Returns only once a result dialog with a message is showing.
		waitForResult();
		return bind;
	}

	private void waitForResult() throws Exception {
		waitFor("the result dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog too, so it is excluded; the result is a showing
				// dialog that has a message.
				return d != null && !(d instanceof ProgressDialog) && d.isShowing() && shadowOf(d).getMessage() != null;
			}
		});
	}

	private String resultMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Taps an entry of the latest dialog's custom_menu list (rows tagged with their string id). */
	private void clickDialogMenu(int stringRes) throws Exception {
		ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The list has no children until measured and laid out; 500 by up to 1000 px gives the
		// entries room, and rows are matched by an Integer tag equal to the string id.
		menu.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		menu.layout(0, 0, 500, 1000);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (Integer.valueOf(stringRes).equals(menu.getChildAt(i).getTag())) {
				menu.performItemClick(menu.getChildAt(i), i, i);
				step();
				return;
			}
		}
		throw new AssertionError("no menu entry " + app.getString(stringRes));
	}

	private int nasSettingID() {
		// The NAS login must be the single non-trial Settings row for 127.0.0.1.
		Cursor cur = app.getContentResolver().query(QNoteProvider.uriSettings, null, "Settings_IP = ? AND Settings_TrialVersion = 0", new String[] {"127.0.0.1"}, null);
		assertEquals(1, cur.getCount());
		int id = DBUtilityAP.getFieldID(cur, "Settings_ID");
		cur.close();
		return id;
	}

	private int trialField(String column) {
		Cursor cur = DBUtilityAP.queryTrialSettingsCursor(app);
		int value = DBUtilityAP.getFieldID(cur, column);
		cur.close();
		return value;
	}

	/** The server id of the trial's latest row in a table, which the bind must have set. */
	private int trialServerID(String table, String column, String settingColumn) {
		// The newest row comes first by rowid, limited to the trial's setting id; a non-positive
		// id fails with table, column and value in the message.
		Cursor cur = raw("SELECT " + column + " FROM " + table + " WHERE " + settingColumn + " = " + trialField("Settings_ID") + " ORDER BY rowid DESC");
		assertTrue(cur.moveToFirst());
		int sid = cur.getInt(0);
		cur.close();
		assertTrue(table + " " + column + " " + sid, sid > 0);
		return sid;
	}

	private View rowShowing(AdapterView<?> list, String text) {
		// step runs pending work first; only children currently laid out in the list are searched.
		step();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row showing " + text + " in " + texts(list));
	}

	/** The string ids the latest popup menu offers. */
	private List<Integer> popupItems() {
		step();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListAdapter adapter = ((ListView) popup.getContentView()).getAdapter();
		List<Integer> items = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add((Integer) adapter.getItem(i));
		popup.dismiss();
		return items;
	}
}
