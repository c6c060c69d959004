/*
 * Covers editing a page that already exists on the server. openServerPage creates the page
 * remotely, pulls it, and records its local id, server id and first version in the fields. It then
 * opens the editor from the page screen. One test saves an edit with task items and checks the
 * server copy. Three others change the server's copy while the editor is open and follow each
 * answer of the version dialog: reload the server version, save as a new page, or keep editing and
 * overwrite.
 */
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zendavel.qnote.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A page saved on the server, opened from its page screen, edited and saved; and the dialog when
 * the server's version changes while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class EditPageEditorTest extends EditorJobsBase {
	/**
	 * Server page id, local page id and the version the editor opened with; set by openServerPage
	 * and read by the tests and queuedAction.
	 */
	int spid;
	int cpid;
	int firstVer;

	/** Creates the page on the server, pulls it, and opens it from its page screen. */
	QNoteEditorActivity openServerPage(String content) throws Exception {
		cpid = pulledServerPage("Plan", content);
		spid = pageSID(cpid);
		firstVer = serverPage(cpid).getVer();
		return openPage(cpid, QNoteEditorActivity.class);
	}

	static void typeAtEnd(QNoteEditorActivity editor, String text) {
		EditText et = NewPageEditorTest.item(editor, 0).getEditText();
		et.requestFocus();
		// Appends after the existing text of item 0, so content "first" becomes "first local".
		et.getText().append(text);
		idle();
	}

	static void save(QNoteEditorActivity editor) {
		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
	}

	@Test
	public void editedPageSaved_serverGetsNewVersion_andItsTasks() throws Exception {
		QNoteEditorActivity editor = openServerPage("<body><div>first</div><ul><li qn_task=\"unchecked\">Water the ferns</li>"
				+ "<li qn_task=\"checked\">Charge <b>phone</b></li></ul></body>");
		// Items 1 and 2 are the two list entries, both of edit item type 1; only the second,
		// marked checked, reports getChecked true.
		for (int i = 1; i <= 2; i++) {
			assertEquals(1, NewPageEditorTest.item(editor, i).getEditItemType());
			assertEquals(i == 2, NewPageEditorTest.item(editor, i).getChecked());
		}
		// The item text drops the bold tag, while the server copy checked below still carries it.
		assertEquals("Charge phone", NewPageEditorTest.item(editor, 2).getTextContent().toString());
		typeAtEnd(editor, " local");
		save(editor);

		assertEquals(cpid, NewPageEditorTest.savedPageID(editor));
		settle();
		String onServer = serverPage(cpid).getContent();
		assertTrue(onServer, onServer.contains("first local") && onServer.contains("qn_task=\"unchecked\">Water the ferns</li>")
				&& onServer.contains("qn_task=\"checked\">Charge <b>phone</b></li>"));
		// Saving raised the server's version above the one the page was opened with.
		assertTrue(serverPage(cpid).getVer() > firstVer);
	}

	/** The server's copy changes while the page is open; the next pull shows the version dialog. */
	AlertDialog staleVersionDialog(QNoteEditorActivity editor) throws Exception {
		// The local change comes before the server edit, so the editor holds unsaved text when the
		// dialog appears; firstVer is the version that remote edit builds on.
		typeAtEnd(editor, " local");
		return serverEditsOpenPage(editor, spid, firstVer, "<div>remote</div>");
	}

	@Test
	public void staleVersion_cover_reopensServerVersion() throws Exception {
		QNoteEditorActivity editor = openServerPage("<div>first</div>");
		staleVersionDialog(editor).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Positive answer: this editor finishes, and the one it starts shows the server's text.
		assertTrue(editor.isFinishing());
		QNoteEditorActivity reopened = next(editor, QNoteEditorActivity.class);
		assertEquals("remote", NewPageEditorTest.item(reopened, 0).getTextContent().toString());
	}

	@Test
	public void staleVersion_editAsNewPage_savesSecondPageAndKeepsServerVersion() throws Exception {
		QNoteEditorActivity editor = openServerPage("<div>first</div>");
		staleVersionDialog(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative answer leads to a second dialog; its positive button turns the edit into a
		// separate page.
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.version_update_edit_title), shadowOf(second).getTitle().toString());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		save(editor);

		int newCpid = NewPageEditorTest.savedPageID(editor);
		// The save produced a new local page id, while the original page keeps the remote edit.
		assertNotEquals(cpid, newCpid);
		settle();
		assertTrue(serverPage(newCpid).getContent().contains("first local"));
		assertTrue(serverPage(cpid).getContent().contains("remote"));
	}

	@Test
	public void staleVersion_keepEditing_overwritesServerVersion() throws Exception {
		QNoteEditorActivity editor = openServerPage("<div>first</div>");
		staleVersionDialog(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Negative on the second dialog keeps this page, so saving writes over the server version.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Read after the remote edit, so the check below proves the save made a newer version
		// again.
		int remoteVer = serverPage(cpid).getVer();
		save(editor);

		assertEquals(cpid, NewPageEditorTest.savedPageID(editor));
		settle();
		assertTrue(serverPage(cpid).getContent().contains("first local"));
		assertTrue(serverPage(cpid).getVer() > remoteVer);
	}

	int queuedAction(int action) {
		// Counts sync actions queued with the given action code under this page's local id.
		return com.zendavel.qnote.ScreensFixture.queued(app, action, String.valueOf(cpid));
	}
}
