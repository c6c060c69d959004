/*
 * Runs the note panel, the secondary sliding menu of BookActivity, against the test server.
 * openBook() must run before any note helper, since it sets the notes field that noteRow, noteMenu
 * and names(notes, ...) read. The first test walks one note through open, add, rename, add page,
 * colour, move, delete, drag and fling, checking the server note list and the panel each time. The
 * second test fills the system book's trash note through PageApi, then restores and clears it, and
 * finally restores with no session and no sync service.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
import com.zendavel.qnote.syncservice.SyncService2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotePanelTest extends BooksTestBase {

	private BookActivity activity;
	private ListView books;
	private ListView notes;

	/**
	 * Opens a book by tapping its row. After idle(), it takes the note ListView from the secondary
	 * menu and asserts the panel is showing. The name is the assertion message when the book is
	 * missing.
	 */
	private void openBook(String name) {
		int pos = names(books, R.id.bk_name).indexOf(name);
		assertTrue(name, pos >= 0);
		books.performItemClick(row(books, pos), pos, pos);
		idle();
		notes = (ListView) activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.notelistview);
		assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
	}

	private View noteRow(String name) {
		int pos = names(notes, R.id.note_name).indexOf(name);
		// The failure message lists the current note names, to show what the panel held.
		assertTrue(name + " in " + names(notes, R.id.note_name), pos >= 0);
		return row(notes, pos);
	}

	private void noteMenu(String name, int item) {
		noteRow(name).findViewById(R.id.btn_note_setting).performClick();
		clickMenu(item);
	}

	/**
	 * Note names the server lists for one book under serverSid, in server order.
	 */
	private List<String> serverNotes(int sbid) {
		List<String> out = new ArrayList<String>();
		for (GetNoteListOutput n : new NoteApi(host).get_list(serverSid, sbid).getData())
			out.add(n.getNote_name());
		return out;
	}

	@Test
	public void notePanel_openAddRenameColourMoveDeleteReorder() throws Exception {
		int trips = new BookApi(host).mk(serverSid, "Trips").getData().getBook_id();
		// Work is made with mk_only, while Trips uses mk.
		int work = new BookApi(host).mk_only(serverSid, "Work").getData().getBook_id();
		new NoteApi(host).mk_only(serverSid, "Day 1", "#9b9b9b", trips);
		int day2 = new NoteApi(host).mk_only(serverSid, "Day 2", "#9b9b9b", trips).getData().getNote_id();

		activity = startApp();
		books = (ListView) activity.findViewById(R.id.booklistview);
		openBook("Trips");
		assertEquals("Trips", ((TextView) activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.book_name)).getText().toString());
		assertTrue(names(notes, R.id.note_name).containsAll(java.util.Arrays.asList("Day 1", "Day 2")));

		// Open a note: its page list.
		int pos = names(notes, R.id.note_name).indexOf("Day 1");
		notes.performItemClick(row(notes, pos), pos, pos);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getBundleExtra("pageListBundle").getInt("pageListIndex"));

		// Add (blank name: the default name).
		activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.add_note_btn).performClick();
		AlertDialog dialog = latestDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		String unnamed = activity.getString(R.string.unnamed_note);
		assertTrue(serverNotes(trips).contains(unnamed));
		assertTrue(names(notes, R.id.note_name).contains(unnamed));

		// Rename.
		noteMenu(unnamed, R.string.rename);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.rename_edittext)).setText("Day 3");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(serverNotes(trips).contains("Day 3"));

		// Add a page to it: the editor on this note.
		noteMenu("Day 3", R.string.add_page);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(com.zendavel.qnote.editor.QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
		// The editor receives the note's local cn_id, not its server sn_id.
		assertEquals(Integer.parseInt(text("SELECT cn_id FROM NoteTable WHERE note_name = 'Day 3'", "cn_id")),
				editor.getBundleExtra("pageEditorBundle").getInt("noteID"));

		// Colour: tap the colour chip, pick red.
		noteRow("Day 3").findViewById(R.id.color_area).performClick();
		dialog = latestDialog();
		((RadioButton) dialog.findViewById(R.id.color_red)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		String snid3 = text("SELECT sn_id FROM NoteTable WHERE note_name = 'Day 3'", "sn_id");
		ReadNoteOutput day3 = new NoteApi(host).read(serverSid, Integer.parseInt(snid3)).getData();
		// Picking the red radio stores "#e25253" as the note colour on the server.
		assertEquals("#e25253", day3.getColor());

		// Move Day 3 to Work (book picker lists the books it may go to).
		noteMenu("Day 3", R.string.move_to);
		dialog = latestDialog();
		// The move dialog's view is itself a ListView of books. It is scanned for the row named
		// Work, and the last match wins.
		ListView picker = (ListView) shadowOf(dialog).getView();
		int workPos = -1;
		for (int i = 0; i < picker.getAdapter().getCount(); i++) {
			View r = row(picker, i);
			if ("Work".equals(((TextView) r.findViewById(R.id.bk_name)).getText().toString()))
				workPos = i;
		}
		assertTrue(workPos >= 0);
		picker.performItemClick(row(picker, workPos), workPos, workPos);
		idle();
		settle();
		assertFalse(serverNotes(trips).contains("Day 3"));
		assertTrue(serverNotes(work).contains("Day 3"));
		// After the move, Day 3 is gone from Trips on the server and from the open panel, and it
		// is listed under Work.
		assertFalse(names(notes, R.id.note_name).contains("Day 3"));

		// Delete Day 2.
		noteMenu("Day 2", R.string.note_delete);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(serverNotes(trips).contains("Day 2"));
		assertFalse(names(notes, R.id.note_name).contains("Day 2"));

		// Reorder: drag the second note up onto the first by its handle.
		List<String> before = names(notes, R.id.note_name);
		// Dragging position 1 onto position 0 swaps the first two notes, as the two assertions
		// check.
		drag(notes, 1, 0);
		settle();
		List<String> after = names(notes, R.id.note_name);
		assertEquals(before.get(0), after.get(1));
		assertEquals(before.get(1), after.get(0));
		// The server lists by ascending sort, the panel by descending sort.
		List<String> onServer = serverNotes(trips);
		java.util.Collections.reverse(onServer);
		assertEquals(after, onServer);
		pull();
		// The order survives a pull, so the panel keeps what the server now has.
		assertEquals(after, names(notes, R.id.note_name));

		// Fling a note away: Cancel keeps it, OK deletes it here and on the server.
		int day1Row = names(notes, R.id.note_name).indexOf("Day 1");
		fling(notes, day1Row);
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(names(notes, R.id.note_name).contains("Day 1"));
		fling(notes, day1Row);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(names(notes, R.id.note_name).contains("Day 1"));
		assertFalse(serverNotes(trips).contains("Day 1"));

		// Back to the books; "add note" in a book's menu opens its panel with the name dialog.
		activity.getSlidingMenu().getSecondaryMenu().findViewById(R.id.note_back).performClick();
		idle();
		// note_back closes the secondary menu.
		assertFalse(activity.getSlidingMenu().isSecondaryMenuShowing());
		int workRow = names(books, R.id.bk_name).indexOf("Work");
		row(books, workRow).findViewById(R.id.btn_book_setting).performClick();
		// add_note in a book's popup opens that book's panel and a name dialog, whose view is the
		// EditText itself.
		clickMenu(R.string.add_note);
		assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
		dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Plans");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(serverNotes(work).contains("Plans"));
		assertTrue(names(notes, R.id.note_name).contains("Plans"));
	}

	@Test
	public void trashNote_restoreAllThenClear() throws Exception {
		PageApi pages = new PageApi(host);
		int trips = new BookApi(host).mk(serverSid, "Trips").getData().getBook_id();
		int day1 = new NoteApi(host).mk_only(serverSid, "Day 1", "#9b9b9b", trips).getData().getNote_id();
		// Each page is created in Day 1 and then removed at once, so the trash note starts with
		// two pages.
		int[] spids = new int[2];
		for (int i = 0; i < 2; i++) {
			PageAddInput in = new PageAddInput();
			in.setNote_id(day1);
			in.setPage_name("Old " + i);
			in.setContent("<div>old</div>");
			spids[i] = pages.mk(serverSid, in).getData().getPage_id();
			pages.rm(serverSid, spids[i]);
		}

		activity = startApp();
		books = (ListView) activity.findViewById(R.id.booklistview);
		// The trash note belongs to the system book.
		openBook(activity.getString(R.string.system_book));
		String trash = activity.getString(R.string.trash_note);
		assertEquals("2", ((TextView) noteRow(trash).findViewById(R.id.note_page_count)).getText().toString());

		// Restore all: the pages go back to Day 1 on the server, and here after the refresh.
		noteRow(trash).findViewById(R.id.btn_note_setting).performClick();
		assertTrue(menuHas(R.string.trash_clear));
		clickMenu(R.string.all_page_restore);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		pull();
		assertEquals(2, pages.get_list(serverSid, day1).getData().size());
		// After restoring and a pull, both pages are under Day 1 on the server and in the local
		// join of PageTable with NoteTable.
		assertEquals(2, count("SELECT * FROM PageTable p, NoteTable n WHERE p.p_noteid = n.cn_id AND n.note_name = 'Day 1'"));

		// Back to the trash, then clear it.
		Thread.sleep(1100);
		pages.rm(serverSid, spids[0]);
		pull();
		assertEquals("1", ((TextView) noteRow(trash).findViewById(R.id.note_page_count)).getText().toString());
		noteMenu(trash, R.string.trash_clear);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("0", ((TextView) noteRow(trash).findViewById(R.id.note_page_count)).getText().toString());
		pull();
		assertEquals("0", ((TextView) noteRow(trash).findViewById(R.id.note_page_count)).getText().toString());
		// Clearing the trash leaves the count at "0" here and after a pull. The server still lists
		// the one restored page that was never removed again.
		assertEquals(1, pages.get_list(serverSid, day1).getData().size());

		// Restore all before any session exists (the app started without the NAS): no crash,
		// nothing sent.
		stopService(SyncService2.class);
		// With the sync service stopped and no user set, restore-all must not queue anything;
		// queued() stays 0.
		app.setUser(null);
		noteMenu(trash, R.string.all_page_restore);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, queued());
	}
}
