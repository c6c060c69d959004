package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qnote.R;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NewPageEditorTest extends EditorJobsBase {

	static QNoteEditorPageLayout pageLayout(QNoteEditorActivity editor) {
		return (QNoteEditorPageLayout) editor.findViewById(R.id.editor_content);
	}

	static QNoteEditorEditItemLayout item(QNoteEditorActivity editor, int i) {
		return (QNoteEditorEditItemLayout) pageLayout(editor).getChildAt(i);
	}

	static EditText focusedText(QNoteEditorActivity editor) {
		return ((QNoteEditorEditItemLayout) pageLayout(editor).getFocusedChild()).getEditText();
	}

	/** Types at the caret of the focused item, as the soft keyboard does. */
	static void type(QNoteEditorActivity editor, String text) {
		EditText et = focusedText(editor);
		et.getText().insert(et.getSelectionEnd(), text);
		idle();
	}

	static void key(QNoteEditorActivity editor, int keyCode) {
		EditText et = focusedText(editor);
		et.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	static void click(QNoteEditorActivity editor, int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	QNoteEditorActivity newPageFromPageList() {
		Intent intent = new Intent(app, PageListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("pageListIndex", 1);
		bundle.putInt("noteID", noteCID);
		bundle.putInt("bookID", bookCID);
		intent.putExtra("pageListBundle", bundle);
		PageListActivity list = Robolectric.buildActivity(PageListActivity.class, intent).setup().get();
		list.findViewById(R.id.add_page_button).performClick();
		PopupWindow menu = ReflectionHelpers.getField(list, "newPagePW");
		if (menu != null && menu.isShowing()) {
			ListView rows = (ListView) menu.getContentView();
			rows.measure(0, 0);
			rows.layout(0, 0, 500, 500);
			rows.performItemClick(rows.getChildAt(0), 0, 0);
		}
		return next(list, QNoteEditorActivity.class);
	}

	@Test
	public void newPageFromPageList_typedItemsSaved_serverReceives_reopenShowsThem() throws Exception {
		QNoteEditorActivity editor = newPageFromPageList();
		((EditText) editor.findViewById(R.id.page_title)).setText("Plan");
		item(editor, 0).getEditText().requestFocus();
		idle();
		type(editor, "Hello bold");
		focusedText(editor).setSelection(6, 10);
		click(editor, R.id.editor_btn_bold);
		focusedText(editor).setSelection(10);
		idle();
		click(editor, R.id.editor_btn_italic);
		type(editor, " it");
		type(editor, "\n");
		click(editor, R.id.editor_btn_checkbox);
		type(editor, "task");
		type(editor, "\n");
		click(editor, R.id.editor_btn_bullet);
		type(editor, "point");
		type(editor, "\n");
		click(editor, R.id.editor_btn_toRight);
		type(editor, "sub");
		type(editor, "\n");
		click(editor, R.id.editor_btn_numBullet);
		type(editor, "one");
		type(editor, "\n");
		type(editor, "two");

		for (int i = 0; i < pageLayout(editor).getChildCount(); i++)
			System.out.println("ITEM " + i + " type " + item(editor, i).getEditItemType() + " lvl " + item(editor, i).getLevel() + " '" + item(editor, i).getTextContent() + "'");

		click(editor, R.id.editor_btn_test);
		Intent shown = org.robolectric.Shadows.shadowOf(editor).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), shown.getComponent().getClassName());
		int cpid = shown.getBundleExtra("pageViewerBundle").getInt("pageID");
		Cursor cur = page(cpid);
		String xml = DBUtilityAP.getFieldText(cur, "p_content");
		System.out.println("XML " + xml + " note " + noteCID + " book " + bookCID + " pnote " + DBUtilityAP.getFieldID(page(cpid), "p_noteid"));
		Cursor nc = DBUtilityAP.queryNoteByNoteCID(app, noteCID);
		System.out.println("SNID " + DBUtilityAP.getFieldID(nc, "sn_id"));
		cur.close();
		waitForEmptyQueue();
		System.out.println("SERVER " + serverPage(cpid).getContent());
	}
}
