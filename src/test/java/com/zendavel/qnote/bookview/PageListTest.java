/*
 * Drives the page list screen under Robolectric against a server seeded through the book, note and
 * page APIs. Each action is checked both in the rows on screen and in what the server reports. The
 * first test seeds one book with two notes and four pages. In one run it opens, adds, renames,
 * deletes, moves, reorders and flings pages and follows the back menu. Later steps depend on
 * earlier ones: by the reorder step Museum and Dinner are gone and Beach is Seaside. The second
 * test reaches the page list through a tag and through the trash note instead.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.editor.QNoteEditorActivity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageListTest extends PagesTestBase {

	@Test
	public void pageList_openAddRenameDeleteMoveReorder() throws Exception {
		// seedAndStart fills the trips, day1 and day2 fields that the server checks below read.
		BookActivity books = seedAndStart();
		PageListActivity list = openNote(books, "Trips", "Day 1");
		ListView pages = (ListView) list.findViewById(R.id.pagelistview);
		assertEquals("Day 1", ((TextView) list.findViewById(R.id.nas_page_list_title)).getText().toString());
		// Only membership is checked here; row order is asserted only in the reorder step.
		assertTrue(names(pages, R.id.page_title).containsAll(java.util.Arrays.asList("Beach", "Museum", "Dinner")));
		View beach = pageRow(pages, "Beach");
		assertEquals("sand and sea", ((TextView) beach.findViewById(R.id.page_content)).getText().toString());

		// Open a page: the viewer for it.
		int pos = names(pages, R.id.page_title).indexOf("Beach");
		pages.performItemClick(row(pages, pos), pos, pos);
		// getNextStartedActivity takes the oldest intent not yet taken, so each check consumes one
		// intent and later calls see only newer ones.
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the local page id (cp_id), not the server id.
		assertEquals(cpid("Beach"), viewer.getBundleExtra("pageViewerBundle").getInt("pageID"));

		// Add: plain page, then an encrypted one (the two passwords must match).
		list.findViewById(R.id.add_page_button).performClick();
		// The add button opens a menu; a plain page goes straight to the editor with the note's
		// local id.
		clickMenu(R.string.add_page);
		Intent editor = shadowOf(list).getNextStartedActivity();
		assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(cnid("Day 1"), editor.getBundleExtra("pageEditorBundle").getInt("noteID"));
		list.findViewById(R.id.add_page_button).performClick();
		clickMenu(R.string.encrypt_page);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd)).setText("pw1");
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd_confirm)).setText("pw2");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Mismatched passwords start nothing, so no intent is waiting.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		list.findViewById(R.id.add_page_button).performClick();
		clickMenu(R.string.encrypt_page);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd)).setText("pw1");
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd_confirm)).setText("pw1");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		editor = shadowOf(list).getNextStartedActivity();
		// The matching password reaches the editor under encrypt_code.
		assertEquals("pw1", editor.getBundleExtra("pageEditorBundle").getString("encrypt_code"));

		// Rename.
		pageRow(pages, "Beach").findViewById(R.id.btn_page_setting).performClick();
		clickMenu(R.string.rename);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.rename_edittext)).setText("Seaside");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertTrue(serverPages(day1).contains("Seaside"));
		assertTrue(names(pages, R.id.page_title).contains("Seaside"));

		// Delete: into the server's trash.
		pageRow(pages, "Museum").findViewById(R.id.btn_page_setting).performClick();
		clickMenu(R.string.page_delete);
		// Delete asks for confirmation; the positive button carries it out.
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(serverPages(day1).contains("Museum"));
		assertFalse(names(pages, R.id.page_title).contains("Museum"));

		// Move Dinner to Day 2 (book and note picker).
		pageRow(pages, "Dinner").findViewById(R.id.btn_page_setting).performClick();
		clickMenu(R.string.move_to);
		dialog = latestDialog();
		// The move dialog's content view is the book and note tree, with books as groups and notes
		// as children.
		ExpandableListView tree = (ExpandableListView) shadowOf(dialog).getView();
		int group = -1;
		// Finds Trips by its shown name; group stays -1 if it is absent, which the assert after
		// the loop catches.
		for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
			View gv = tree.getExpandableListAdapter().getGroupView(g, false, null, tree);
			if ("Trips".equals(((TextView) gv.findViewById(R.id.bk_name)).getText().toString()))
				group = g;
		}
		assertTrue(group >= 0);
		tree.expandGroup(group);
		int child = -1;
		View childView = null;
		for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(group); c++) {
			View cv = tree.getExpandableListAdapter().getChildView(group, c, false, null, tree);
			if ("Day 2".equals(((TextView) cv.findViewById(R.id.note_name)).getText().toString())) {
				child = c;
				childView = cv;
			}
		}
		assertTrue(child >= 0);
		// Clicks on an expanded tree use flat positions. Example: with Trips as group 0 and Day 2
		// as child 1, the flat position is 2 (group at 0, child 0 at 1, child 1 at 2).
		int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		tree.performItemClick(childView, flat, tree.getExpandableListAdapter().getChildId(group, child));
		idle();
		settle();
		assertTrue(serverPages(day2).contains("Dinner"));
		assertFalse(serverPages(day1).contains("Dinner"));
		// Dinner must leave day1 on the server, arrive in day2 and drop out of this list.
		assertFalse(names(pages, R.id.page_title).contains("Dinner"));

		// Reorder: drag the top page onto the next one.
		List<String> before = names(pages, R.id.page_title);
		// By now Museum and Dinner are gone, so at least two rows must remain for the drag to swap
		// anything.
		assertTrue(before.size() >= 2);
		drag(pages, 0, 1);
		settle();
		List<String> after = names(pages, R.id.page_title);
		// Dragging row 0 onto row 1 swaps them: before [A, B, ...] becomes after [B, A, ...].
		assertEquals(before.get(0), after.get(1));
		assertEquals(before.get(1), after.get(0));
		List<String> onServer = serverPages(day1);
		// The server lists day1's pages in the opposite order to the screen, so its list is
		// reversed before comparing whole lists.
		Collections.reverse(onServer);
		assertEquals(after, onServer);

		// Back menu: this book (its note panel), or all books.
		list.findViewById(R.id.page_list_back_button).performClick();
		// The back button shows a popup whose content is a list; item 1 is this note's book and
		// item 0 is all books.
		ListView menu = (ListView) shadowOf(list.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Trips", ((TextView) menu.getAdapter().getView(1, null, menu).findViewById(R.id.back_text)).getText().toString());
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), back.getComponent().getClassName());
		// The intent carries the book's local cb_id, read back from BookTable.
		assertEquals(Integer.parseInt(text("SELECT cb_id FROM BookTable WHERE book_name = 'Trips'", "cb_id")),
				back.getBundleExtra("bookListBundle").getInt("bookID"));
		// The book screen opens on that book's notes, and they stay open when the person comes
		// back to it from a note's page list.
		org.robolectric.android.controller.ActivityController<BookActivity> bookScreen = Robolectric.buildActivity(BookActivity.class, back).setup();
		idle();
		assertTrue(bookScreen.get().getSlidingMenu().isSecondaryMenuShowing());
		bookScreen.pause().stop();
		bookScreen.restart().start().resume();
		idle();
		assertTrue(bookScreen.get().getSlidingMenu().isSecondaryMenuShowing());
		list.findViewById(R.id.page_list_back_button).performClick();
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		back = shadowOf(list).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), back.getComponent().getClassName());
		// Going back to all books sets FLAG_ACTIVITY_CLEAR_TOP on the intent.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Fling a page away and confirm: gone here and from the note on the server.
		fling(pages, names(pages, R.id.page_title).indexOf("Lunch"));
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(names(pages, R.id.page_title).contains("Lunch"));
		assertFalse(serverPages(day1).contains("Lunch"));
	}

	@Test
	public void tagPageList_openRename_andRestoreFromTrash() throws Exception {
		// This test seeds by hand: one note with a page tagged summer and a page Old that is sent
		// to the trash; day2 is not set.
		trips = new BookApi(host).mk_only(serverSid, "Trips").getData().getBook_id();
		day1 = new NoteApi(host).mk_only(serverSid, "Day 1", "#9b9b9b", trips).getData().getNote_id();
		PageAddInput in = new PageAddInput();
		in.setNote_id(day1);
		in.setPage_name("Beach");
		in.setContent("<body><div>sand</div></body>");
		in.setTag_list(new String[] {"summer"});
		new PageApi(host).mk(serverSid, in);
		int old = serverPage(day1, "Old", "<body><div>old</div></body>");
		new PageApi(host).rm(serverSid, old);
		BookActivity books = startApp();

		// Tag list (as the tag screen opens it): the tagged page, no add button, no drag.
		ExpandableListView tags = null;
		books.startActivity(new Intent(books, TagActivity.class));
		TagActivity tagScreen = open(books, TagActivity.class);
		settle();
		tags = (ExpandableListView) tagScreen.findViewById(R.id.tag_expandable_lsit);
		layout(tags);
		View tagRow = null;
		int group = -1, child = -1;
		// Every group is expanded and searched for the summer child; a miss leaves tagRow null for
		// the assert.
		for (int g = 0; g < tags.getExpandableListAdapter().getGroupCount(); g++) {
			tags.expandGroup(g);
			for (int c = 0; c < tags.getExpandableListAdapter().getChildrenCount(g); c++) {
				View cv = tags.getExpandableListAdapter().getChildView(g, c, false, null, tags);
				if (((TextView) cv.findViewById(R.id.tag_expandable_item)).getText().toString().equals("summer")) {
					tagRow = cv;
					group = g;
					child = c;
				}
			}
		}
		assertNotNull(tagRow);
		int flat = tags.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		tags.performItemClick(tagRow, flat, tags.getExpandableListAdapter().getChildId(group, child));
		PageListActivity tagList = open(tagScreen, PageListActivity.class);
		ListView pages = (ListView) tagList.findViewById(R.id.pagelistview);
		assertEquals(java.util.Arrays.asList("Beach"), names(pages, R.id.page_title));
		// A list opened from a tag hides the add button.
		assertEquals(View.INVISIBLE, tagList.findViewById(R.id.add_page_button).getVisibility());

		// Rename from the tag list: the list stays open and shows the new name.
		pageRow(pages, "Beach").findViewById(R.id.btn_page_setting).performClick();
		clickMenu(R.string.rename);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.rename_edittext)).setText("Seaside");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		// Renaming from a tag list leaves the activity running, with the renamed row shown.
		assertFalse(tagList.isFinishing());
		assertEquals(java.util.Arrays.asList("Seaside"), names(pages, R.id.page_title));
		assertTrue(serverPages(day1).contains("Seaside"));
		close(tagList);
		close(tagScreen);

		// Restore from the trash note's page list.
		PageListActivity trash = openNote(books, books.getString(R.string.system_book), books.getString(R.string.trash_note));
		pages = (ListView) trash.findViewById(R.id.pagelistview);
		assertEquals(books.getString(R.string.trash_note), ((TextView) trash.findViewById(R.id.nas_page_list_title)).getText().toString());
		pageRow(pages, "Old").findViewById(R.id.btn_page_setting).performClick();
		// Trashed pages offer restore but not move.
		assertFalse(menuHas(R.string.move_to));
		clickMenu(R.string.page_restore);
		settle();
		assertTrue(serverPages(day1).contains("Old"));
		// Restore puts Old back into Day 1 locally as exactly one row and removes it from the
		// trash list.
		assertEquals(1, count("SELECT * FROM PageTable p, NoteTable n WHERE p.p_noteid = n.cn_id AND n.note_name = 'Day 1' AND p.page_name = 'Old'"));
		assertFalse(names(pages, R.id.page_title).contains("Old"));
	}
}
