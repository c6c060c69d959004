/*
 * Drives the native page editor under Robolectric the way a user would. The helpers find the page
 * layout's item views, type at the caret, send soft-keyboard keys and click toolbar buttons, and
 * each ends with idle(). The first test builds a mixed page of formatted text, task, bullet,
 * nested and numbered items and saves it. It then checks the stored title and the server copy's
 * HTML, reopens the page through the page screen, and compares each item's type, level, text and
 * spans. The second test checks that Delete at the start of a line joins it to the line above.
 */
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zendavel.qnote.R;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewPageEditorTest extends EditorJobsBase {

	/**
	 * The editor's content container; its direct children are the item views, and item(i) indexes
	 * them in display order.
	 */
	static QNoteEditorPageLayout pageLayout(QNoteEditorActivity editor) {
		return (QNoteEditorPageLayout) editor.findViewById(R.id.editor_content);
	}

	static QNoteEditorEditItemLayout item(QNoteEditorActivity editor, int i) {
		return (QNoteEditorEditItemLayout) pageLayout(editor).getChildAt(i);
	}

	static EditText focusedText(QNoteEditorActivity editor) {
		// Assumes the layout's focused child is an item view. With nothing focused,
		// getFocusedChild returns null and the call on it throws.
		return ((QNoteEditorEditItemLayout) pageLayout(editor).getFocusedChild()).getEditText();
	}

	/** Types at the caret of the focused item, as the soft keyboard does. */
	static void type(QNoteEditorActivity editor, String text) {
		EditText et = focusedText(editor);
		// Inserts at the selection end, so a selected range is kept, not replaced, and the text
		// lands after it.
		et.getText().insert(et.getSelectionEnd(), text);
		idle();
	}

	/**
	 * A soft-keyboard key: the item's input connection reports it to the page first, then the key
	 * itself reaches the view that has focus by then, as on a device.
	 */
	static void key(QNoteEditorActivity editor, int keyCode) {
		EditText et = focusedText(editor);
		// Goes through the input connection before the key events. Focus can move during this
		// step, which is why the text view is looked up again for the dispatch below.
		et.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
		focusedText(editor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		focusedText(editor).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	static void click(QNoteEditorActivity editor, int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	/** The page screen the save opened; its edit button reopens the page in the editor it fits. */
	<T extends android.app.Activity> T reopen(android.app.Activity from, Class<T> editorType) throws Exception {
		// The save must have started the page screen. Its edit button then starts an editor, which
		// is cast to the expected class so that a wrong editor type fails here.
		android.app.Activity pageScreen = follow(from);
		assertEquals(PageActivity.class, pageScreen.getClass());
		pageScreen.findViewById(R.id.edit_button).performClick();
		return editorType.cast(follow(pageScreen));
	}

	static int savedPageID(android.app.Activity editor) {
		// Peeks at the started intent without removing it from the started-activity queue, so it
		// can still be followed afterwards.
		Intent shown = org.robolectric.Shadows.shadowOf(editor).peekNextStartedActivity();
		assertEquals(PageActivity.class.getName(), shown.getComponent().getClassName());
		// The page id travels in a nested bundle under pageViewerBundle, not as a top-level extra.
		return shown.getBundleExtra("pageViewerBundle").getInt("pageID");
	}

	@Test
	public void newPageFromPageList_typedItemsSaved_serverReceives_reopenShowsThem() throws Exception {
		QNoteEditorActivity editor = newPageFromPageList();
		((EditText) editor.findViewById(R.id.page_title)).setText("Plan");
		item(editor, 0).getEditText().requestFocus();
		idle();
		type(editor, "Hello bold");
		// Positions 6 to 10 of "Hello bold" are "bold"; the range 0 to 5 selected below is
		// "Hello".
		focusedText(editor).setSelection(6, 10);
		click(editor, R.id.editor_btn_bold);
		focusedText(editor).setSelection(0, 5);
		click(editor, R.id.editor_btn_underline);
		// The caret sits right after "bold". The assertions later expect "<b>bold</b>" and "<i>
		// it</i>" as separate tags, so the two clicks below must leave the typed " it" italic and
		// not bold.
		focusedText(editor).setSelection(10);
		idle();
		click(editor, R.id.editor_btn_bold);
		click(editor, R.id.editor_btn_italic);
		type(editor, " it");
		// A typed newline starts a new item; the checkbox click then makes it a task item, and
		// "second" after the next newline keeps that type.
		type(editor, "\n");
		click(editor, R.id.editor_btn_checkbox);
		type(editor, "task");
		type(editor, "\n");
		type(editor, "second");
		type(editor, "\n");
		click(editor, R.id.editor_btn_bullet);
		type(editor, "point");
		type(editor, "\n");
		// Indents the new bullet item one level, which is why "sub" reads back as level 2.
		click(editor, R.id.editor_btn_toRight);
		type(editor, "subtwo");
		// Enter inside an item splits it into two items of its type.
		focusedText(editor).setSelection(3);
		key(editor, KeyEvent.KEYCODE_ENTER);
		// After the split, focus is on the second half "two", so only that half is outdented back
		// to level 1.
		click(editor, R.id.editor_btn_toLeft);
		focusedText(editor).setSelection(3);
		// Splitting "two" at its end leaves an empty item after it, which the numbered-bullet
		// click and typing turn into "one".
		key(editor, KeyEvent.KEYCODE_ENTER);
		click(editor, R.id.editor_btn_numBullet);
		type(editor, "one");
		// Enter on "one" creates an empty numbered item, and the three deletes below remove it
		// again.
		key(editor, KeyEvent.KEYCODE_ENTER);
		// Delete in an empty list item turns it back into text, then outdents it, then merges it upward.
		key(editor, KeyEvent.KEYCODE_DEL);
		// Type 0 is the same type as the first item in the expected list below, so the first
		// Delete changed the item type before any outdent or merge.
		assertEquals(0, ((QNoteEditorEditItemLayout) pageLayout(editor).getFocusedChild()).getEditItemType());
		key(editor, KeyEvent.KEYCODE_DEL);
		key(editor, KeyEvent.KEYCODE_DEL);

		// editor_btn_test saves the page and starts the page screen, whose intent carries the new
		// page id.
		click(editor, R.id.editor_btn_test);
		int cpid = savedPageID(editor);
		Cursor cur = page(cpid);
		String xml = DBUtilityAP.getFieldText(cur, "p_content");
		assertEquals("Plan", DBUtilityAP.getFieldText(cur, "page_name"));
		cur.close();
		settle();
		String onServer = serverPage(cpid).getContent();
		// On the server, spans appear as b, u and i tags, task items as li elements with qn_task,
		// and the numbered item as its own ol list.
		assertTrue(onServer, onServer.contains("<b>bold</b>") && onServer.contains("<u>Hello</u>") && onServer.contains("<i> it</i>")
				&& onServer.contains("qn_task=\"unchecked\">task</li>")
				&& onServer.contains("qn_task=\"unchecked\">second</li>") && onServer.contains("<ol><li>one</li></ol>"));

		editor = reopen(editor, QNoteEditorActivity.class);
		// Each entry is type, level and text. "subtwo" was split at 3 into "sub" at level 2 and
		// "two" at level 1, and the numbered item "one" comes last with no empty item after it.
		String[] expected = {"0 0 Hello bold it", "1 1 task", "1 1 second", "3 1 point", "3 2 sub", "3 1 two", "2 1 one"};
		assertEquals(expected.length, pageLayout(editor).getChildCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], item(editor, i).getEditItemType() + " " + item(editor, i).getLevel() + " " + item(editor, i).getTextContent());
		Editable first = item(editor, 0).getTextContent();
		// Spans must survive the round trip: one underline over 0 to 5 ("Hello") and one style
		// span over 6 to 10 ("bold").
		assertEquals(1, first.getSpans(0, 5, UnderlineSpan.class).length);
		assertEquals(1, first.getSpans(6, 10, StyleSpan.class).length);
	}

	@Test
	public void deleteAtStartOfALine_joinsItToTheLineAbove() throws Exception {
		QNoteEditorActivity editor = newPageFromPageList();
		item(editor, 0).getEditText().requestFocus();
		idle();
		type(editor, "ab");
		type(editor, "\n");
		type(editor, "cd");
		// With the caret at 0 of "cd", Delete merges it into "ab". The result is a single item
		// "abcd" with the caret at 2, the join point.
		focusedText(editor).setSelection(0);
		key(editor, KeyEvent.KEYCODE_DEL);
		assertEquals(1, pageLayout(editor).getChildCount());
		assertEquals("abcd", item(editor, 0).getTextContent().toString());
		assertEquals(2, focusedText(editor).getSelectionEnd());
	}
}
