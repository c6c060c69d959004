package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.sync.QNoteSyncMachine2;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;


/**
 * The app from its own start (AppStartBase): launched, logged in on its login screen against the
 * stand-in notes server, on its book list with the first sync done. Editor tests go on from there.
 */
public abstract class EditorJobsBase extends AppStartBase {
	/** The book list the login opened; the context the tests queue sync actions with, as screens do. */
	protected BookActivity books;
	protected int settingID;
	protected int bookCID;
	protected int noteCID;

	@Before
	public void loggedIn() throws Exception {
		books = loginFromStart();
		settingID = app.getSettingID();
		Cursor cur = DBUtilityAP.queryDefaultBook(app, settingID);
		bookCID = DBUtilityAP.getFieldID(cur, "cb_id");
		cur.close();
		cur = DBUtilityAP.queryDefaultNote(app, bookCID);
		noteCID = DBUtilityAP.getFieldID(cur, "cn_id");
		cur.close();
	}

	/**
	 * What the screen started for a result, taken off the app's started activities too, so that
	 * follow waits for the next screen instead of finding this request.
	 */
	protected ShadowActivity.IntentForResult requested(Activity from) {
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertSame(request.intent, shadowOf(app).getNextStartedActivity());
		return request;
	}

	/** Answers the picker the editor started with the given content URI. */
	protected void pick(Activity editor, Uri uri) {
		ShadowActivity.IntentForResult request = requested(editor);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** A picture from the gallery through the editor's photo menu, put where choice says. */
	protected void fromGallery(Activity editor, Uri uri, int choice) {
		editor.findViewById(R.id.editor_btn_add_photo).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.from_gallery));
		pick(editor, uri);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.img_handle_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(choice).performClick();
		idle();
	}

	/** The default note's page list, reached from the book list as a person would. */
	protected PageListActivity pageList() throws Exception {
		clickRow((AdapterView<?>) books.findViewById(R.id.booklistview), "My Notebook");
		settle();
		clickRow((AdapterView<?>) books.findViewById(R.id.notelistview), "My Note");
		return (PageListActivity) follow(books);
	}

	/** A new page from the page list of the default note (its add button, then "add page" when offered). */
	protected QNoteEditorActivity newPageFromPageList() throws Exception {
		PageListActivity list = pageList();
		list.findViewById(R.id.add_page_button).performClick();
		PopupWindow menu = ReflectionHelpers.getField(list, "newPagePW");
		if (menu != null && menu.isShowing()) {
			ListView rows = (ListView) menu.getContentView();
			rows.measure(0, 0);
			rows.layout(0, 0, 500, 500);
			rows.performItemClick(rows.getChildAt(0), 0, 0);
		}
		return (QNoteEditorActivity) follow(list);
	}

	/** Opens a saved page from the default note's page list and taps edit; returns the editor it starts. */
	protected <T extends Activity> T openPage(int pageID, Class<T> editorType) throws Exception {
		Cursor cur = DBUtilityAP.queryPageByPageCID(app, pageID);
		String name = DBUtilityAP.getFieldText(cur, "page_name");
		cur.close();
		PageListActivity list = pageList();
		clickRow((AdapterView<?>) list.findViewById(R.id.pagelistview), name);
		Activity pageScreen = follow(list);
		pageScreen.findViewById(R.id.edit_button).performClick();
		return editorType.cast(follow(pageScreen));
	}

	/**
	 * Someone changes the open page on the server; the page screen under the editor reads the page
	 * again (as it does when it opens), and the editor shows its version dialog.
	 */
	protected AlertDialog serverEditsOpenPage(Activity editor, int spid, int ver, String content) throws Exception {
		PageEditInput edit = new PageEditInput();
		edit.setPage_name("Plan");
		edit.setContent(content);
		edit.setVer(ver);
		assertTrue(new PageApi(host).edit(serverSid, spid, edit).getStatus().intValue() == 0);
		Thread.sleep(1100);
		QNoteSyncMachine2.addSyncAction(books, String.valueOf(spid), "-1", 16385, -1, -1, "");
		settle();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(editor.getString(R.string.version_update_title).equals(shadowOf(dialog).getTitle().toString()));
		return dialog;
	}

	/** A page made on the server in the default note, then pulled here; returns its id here (cp_id). */
	protected int pulledServerPage(String name, String content) throws Exception {
		Cursor cur = DBUtilityAP.queryNoteByNoteCID(app, noteCID);
		PageAddInput input = new PageAddInput();
		input.setNote_id(DBUtilityAP.getFieldID(cur, "sn_id"));
		cur.close();
		input.setPage_name(name);
		input.setContent(content);
		int spid = new PageApi(host).mk(serverSid, input).getData().getPage_id();
		Thread.sleep(1100);
		pull();
		cur = DBUtilityAP.queryPageByPageSID(app, spid, settingID);
		int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
		cur.close();
		return cpid;
	}

	protected int pageSID(int cpid) {
		return DBUtilityAP.queryServerPageId(app, cpid);
	}

	protected ReadPageOutput serverPage(int cpid) {
		return new PageApi(host).read(serverSid, pageSID(cpid)).getData();
	}

	protected Cursor page(int cpid) {
		return DBUtilityAP.queryPageByPageCID(app, cpid);
	}

	/** The activity the given one started last, built and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
