package com.zendavel.qnote.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.syncservice.SyncService2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The offline trial from the app's own start: the login screen's trial entry, then books, notes
 * and pages kept locally with no sync service and nothing queued.
 */
public class TrialTest extends AppStartBase {

	@Test
	public void trialEntryOpensLocalBooks_bookNotePageStayLocal() throws Exception {
		Activity login = launch();
		assertEquals(LoginActivity.class, login.getClass());
		login.findViewById(R.id.login_trial_button).performClick();
		BookActivity books = (BookActivity) follow(login);

		assertTrue(app.getIsTrialVersion());
		Cursor trial = DBUtilityAP.queryTrialSettingsCursor(app);
		assertEquals(1, trial.getCount());
		assertEquals(app.getSettingID(), DBUtilityAP.getFieldID(trial, "Settings_ID"));
		assertEquals(1, DBUtilityAP.getFieldID(trial, "Settings_Current_User"));
		trial.close();
		AdapterView<?> bookList = (AdapterView<?>) books.findViewById(R.id.booklistview);
		String book = app.getString(R.string.trial_book);
		assertTrue(texts(bookList).toString(), texts(bookList).contains(book));
		// The slide menu offers binding instead of sync.
		assertEquals(View.VISIBLE, books.findViewById(R.id.sidebar_bind_layout).getVisibility());

		// A new book, then the sample note's pages and a new page there.
		books.findViewById(R.id.add_book_button).performClick();
		step();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		assertTrue(texts(bookList).toString(), texts(bookList).contains(app.getString(R.string.unnamed_book)));

		clickRow(bookList, book);
		AdapterView<?> notes = (AdapterView<?>) books.getWindow().getDecorView().getRootView().findViewById(R.id.notelistview);
		clickRow(notes, app.getString(R.string.trial_note));
		PageListActivity pages = (PageListActivity) follow(books);
		pages.findViewById(R.id.add_page_button).performClick();
		QNoteEditorActivity editor = (QNoteEditorActivity) follow(pages);
		((EditText) editor.findViewById(R.id.page_title)).setText("Local page");
		editor.findViewById(R.id.editor_btn_test).performClick();
		step();

		Cursor page = DBUtilityAP.queryNonSyncPage(app, app.getSettingID());
		assertEquals(1, page.getCount());
		assertEquals("Local page", DBUtilityAP.getFieldText(page, "p_name"));
		page.close();

		assertFalse(SyncService2.isServiceRunning());
		Cursor queued = DBUtilityAP.queryAllNonSyncData(app);
		assertEquals(0, queued.getCount());
		queued.close();
	}
}
