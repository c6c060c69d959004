/*
 * Provides two helpers reused by other editor tests: one picks a row of the editor's setting menu
 * by its tag, and one searches a view tree for a shown text. The one test adds a tag to a new page
 * and saves. It then checks the local PageTagMap join and the server tag list, and follows the
 * page screen's tag block to the tag screen to find the tag listed there.
 */
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.bookview.TagActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A tag added in the editor's tag dialog is saved with the page, sent, and listed on the tag
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest extends EditorJobsBase {

	static void settingMenu(android.app.Activity editor, int action) {
		editor.findViewById(R.id.editor_btn_setting).performClick();
		// settingMenu is a private field read by reflection. Each row view's tag holds the action
		// id that the caller passes, such as R.string.tag_title, and rows are matched on that.
		ListView menu = ReflectionHelpers.getField(editor, "settingMenu");
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, menu);
			if (((Integer) row.getTag()).intValue() == action) {
				// performItemClick fires the list's item-click listener as a tap would. If no row
				// matches, the test fails instead of passing without acting.
				menu.performItemClick(row, i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu row " + action);
	}

	static boolean showsText(View root, String text) {
		// A depth-first walk that needs a TextView's whole text to match exactly, so a longer text
		// that contains the word does not count.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (showsText(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void tagAddedInDialog_savedSentAndShownOnTagScreen() throws Exception {
		QNoteEditorActivity editor = newPageFromPageList();
		NewPageEditorTest.item(editor, 0).getEditText().requestFocus();
		NewPageEditorTest.type(editor, "Trip");

		settingMenu(editor, R.string.tag_title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.tag_edittext)).setText("Travel");
		dialog.findViewById(R.id.btn_add_tag).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();

		int cpid = NewPageEditorTest.savedPageID(editor);
		// Exactly one tag row must be mapped to the new page.
		Cursor cur = ScreensFixture.rawQuery(app, "SELECT tag_name FROM Tag t, PageTagMap m WHERE t.ct_id = m.tag_id AND m.page_id = " + cpid);
		assertEquals(1, cur.getCount());
		assertEquals("Travel", DBUtilityAP.getFieldText(cur, "tag_name"));
		cur.close();
		settle();
		assertEquals("Travel", serverPage(cpid).getTag_list().get(0).getTag_name());

		// Takes the page screen that the save started; savedPageID only peeked at its intent.
		android.app.Activity pageScreen = follow(editor);
		pageScreen.findViewById(R.id.tag_block).performClick();
		TagActivity tags = (TagActivity) follow(pageScreen);
		assertTrue(showsText(tags.getWindow().getDecorView(), "Travel"));
	}
}
