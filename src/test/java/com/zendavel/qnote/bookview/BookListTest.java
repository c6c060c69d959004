/*
 * Runs the book list screen end to end against the test server. Books are made and shared on the
 * server through BookApi under the server and alice sessions, then the app is launched with
 * startApp(). The test drives the list rows, settings popups, dialogs, drags and flings, then
 * reads back the rows, toasts, the server's get_list or read, and sometimes the local BookTable.
 * The private helpers find one book on the server or one row on screen by name, and return null or
 * -1 when it is absent.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.GetBookListOutput;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookListTest extends BooksTestBase {

	/**
	 * Looks the book up by server id in the full server list for serverSid. Returns null when no
	 * entry matches, which is how a deletion is checked.
	 */
	private String serverBookName(int sbid) {
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData())
			if (b.getBook_id() == sbid)
				return b.getBook_name();
		return null;
	}

	/**
	 * Walks every adapter position and compares the bk_name text exactly. Returns the first match,
	 * or -1 when no row has that name.
	 */
	private int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View r = row(list, i);
			if (name.equals(((TextView) r.findViewById(R.id.bk_name)).getText().toString()))
				return i;
		}
		return -1;
	}

	/**
	 * Reads the server id the app stored for a book it created locally. A null from text(),
	 * meaning no matching row, becomes -1, so a positive result shows the book was synced.
	 */
	private int sbidOf(String name) {
		String v = text("SELECT sb_id FROM BookTable WHERE book_name = '" + name + "'", "sb_id");
		return v == null ? -1 : Integer.parseInt(v);
	}

	@Test
	public void bookListShowsServerBooks_addRenameDelete() throws Exception {
		// alice shares her book with admin (edit right); admin has one more book on the server.
		int aliceBook = new BookApi(host).mk(aliceSid, "Alice plans").getData().getBook_id();
		BookEditInput share = new BookEditInput();
		List<CoAuthor> coauthors = new ArrayList<CoAuthor>();
		CoAuthor co = new CoAuthor();
		co.setUser_name("admin");
		// Per the test's comment, 50002 is the edit right, and it is given to the co-author admin.
		co.setShareType(50002);
		coauthors.add(co);
		share.setCoauthor_list(coauthors);
		// Status 0 is what the server returns for a successful share.
		assertEquals(0, new BookApi(host).share(aliceSid, aliceBook, share).getStatus().intValue());
		new BookApi(host).mk(serverSid, "Trips");

		BookActivity activity = startApp();
		ListView books = (ListView) activity.findViewById(R.id.booklistview);

		// A book made with mk shows a note count of "1" in its row as soon as the list loads.
		int trips = rowOf(books, "Trips");
		assertTrue(trips >= 0);
		assertEquals("1", ((TextView) row(books, trips).findViewById(R.id.bk_note_count)).getText().toString());
		int shared = rowOf(books, "Alice plans");
		View sharedRow = row(books, shared);
		// A book shared with the logged-in user shows the share block and the owner's login.
		assertEquals(View.VISIBLE, sharedRow.findViewById(R.id.share_block).getVisibility());
		assertEquals("alice", ((TextView) sharedRow.findViewById(R.id.share_author)).getText().toString());
		// The system book is listed, but its settings button is GONE, so it has no popup.
		int system = rowOf(books, activity.getString(R.string.system_book));
		assertTrue(system >= 0);
		assertEquals(View.GONE, row(books, system).findViewById(R.id.btn_book_setting).getVisibility());

		// Add with a blank name: the default name, then the server has it.
		activity.findViewById(R.id.add_book_button).performClick();
		AlertDialog dialog = latestDialog();
		// The name field is left untouched, so OK is pressed with a blank name.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		String unnamed = activity.getString(R.string.unnamed_book);
		settle();
		// The book is found locally by the default name, and its sb_id must be positive before the
		// server is asked for that name.
		int newBook = sbidOf(unnamed);
		assertTrue(newBook > 0);
		assertEquals(unnamed, serverBookName(newBook));
		assertTrue(rowOf(books, unnamed) >= 0);

		// Rename it from its row's settings popup.
		row(books, rowOf(books, unnamed)).findViewById(R.id.btn_book_setting).performClick();
		clickMenu(R.string.rename);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.rename_edittext)).setText("Recipes");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("Recipes", serverBookName(newBook));
		assertTrue(rowOf(books, "Recipes") >= 0);

		// Delete it.
		row(books, rowOf(books, "Recipes")).findViewById(R.id.btn_book_setting).performClick();
		clickMenu(R.string.book_delete);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertNull(serverBookName(newBook));
		assertEquals(-1, rowOf(books, "Recipes"));

		// A book made elsewhere comes in with the next pull.
		Thread.sleep(1100);
		new BookApi(host).mk(serverSid, "From the web");
		pull();
		assertTrue(rowOf(books, "From the web") >= 0);
	}

	/**
	 * Returns the sort value the server holds for one book, read under serverSid.
	 */
	private int serverSort(int sbid) {
		return new BookApi(host).read(serverSid, sbid).getData().getSort();
	}

	@Test
	public void dragReordersFlingRemoves_systemBookRefusesBoth_sharedBookUnlinks() throws Exception {
		int aliceBook = new BookApi(host).mk(aliceSid, "Alice plans").getData().getBook_id();
		BookEditInput share = new BookEditInput();
		List<CoAuthor> coauthors = new ArrayList<CoAuthor>();
		CoAuthor co = new CoAuthor();
		co.setUser_name("admin");
		co.setShareType(50001);
		coauthors.add(co);
		share.setCoauthor_list(coauthors);
		new BookApi(host).share(aliceSid, aliceBook, share);
		int trips = new BookApi(host).mk(serverSid, "Trips").getData().getBook_id();
		int work = new BookApi(host).mk(serverSid, "Work").getData().getBook_id();

		BookActivity activity = startApp();
		ListView books = (ListView) activity.findViewById(R.id.booklistview);
		// The drag below relies on Work sitting directly above Trips, so moving row w onto row t
		// swaps them.
		List<String> before = names(books, R.id.bk_name);
		int w = before.indexOf("Work");
		int t = before.indexOf("Trips");
		assertEquals(w + 1, t);

		// Drag Work below Trips: stored, then sent to the server.
		drag(books, w, t);
		settle();
		List<String> after = names(books, R.id.bk_name);
		assertEquals(after.indexOf("Trips") + 1, after.indexOf("Work"));
		// Trips now sits above Work, and the server gives it the larger sort value, so higher sort
		// values are shown nearer the top.
		assertTrue(serverSort(trips) > serverSort(work));

		// The system book can be neither moved nor removed.
		String systemName = activity.getString(R.string.system_book);
		int system = after.indexOf(systemName);
		// Dragging row 0 onto the system book's row is refused with a toast, and the list order
		// stays as it was.
		drag(books, 0, system);
		assertEquals(activity.getString(R.string.system_book_sort), ShadowToast.getTextOfLatestToast());
		assertEquals(after, names(books, R.id.bk_name));
		fling(books, system);
		assertEquals(activity.getString(R.string.system_book_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(after, names(books, R.id.bk_name));

		// Fling Work away: Cancel brings the row back, OK deletes it here and on the server.
		fling(books, after.indexOf("Work"));
		// The fling takes the row out of the adapter at once, before the confirm dialog is
		// answered.
		assertEquals(after.size() - 1, books.getAdapter().getCount());
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// Cancel puts the row back at its old place, so the full name list matches again.
		assertEquals(after, names(books, R.id.bk_name));
		fling(books, after.indexOf("Work"));
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(names(books, R.id.bk_name).contains("Work"));
		assertNull(serverBookName(work));
		// Only the flung book is gone from the server; Trips is still there.
		assertTrue(serverBookName(trips) != null);

		// The shared (read-only) book offers unlink only; unlinking removes it here.
		row(books, names(books, R.id.bk_name).indexOf("Alice plans")).findViewById(R.id.btn_book_setting).performClick();
		// A book shared with share type 50001 gives only unlink in its popup; rename and delete
		// are absent.
		assertFalse(menuHas(R.string.rename));
		assertFalse(menuHas(R.string.book_delete));
		clickMenu(R.string.unlink);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertFalse(names(books, R.id.bk_name).contains("Alice plans"));
		// Unlinking deletes the local BookTable row as well, not just the list row.
		assertEquals(0, count("SELECT * FROM BookTable WHERE book_name = 'Alice plans'"));
	}

	/**
	 * Returns the share type the server lists for one login among a book's co-authors. Returns
	 * null when the book or that login is absent.
	 */
	private Integer serverShare(int sbid, String login) {
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData())
			if (b.getBook_id() == sbid)
				for (CoAuthor c : b.getCoAuthorList())
					if (login.equals(c.getUser_name()))
						return c.getShareType();
		return null;
	}

	/**
	 * Sets one member's spinner in the open share dialog, then presses OK. The dialog's view holds
	 * one row per member in its first child. The spinner's listener is called directly with the
	 * given position, as a user's choice would trigger it. Every row whose name matches is set.
	 */
	private void shareDialogSet(String member, int position) {
		AlertDialog dialog = latestDialog();
		android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) org.robolectric.Shadows.shadowOf(dialog).getView()).getChildAt(0);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View r = rows.getChildAt(i);
			if (member.equals(((TextView) r.findViewById(R.id.share_member_name)).getText().toString())) {
				android.widget.Spinner spinner = (android.widget.Spinner) r.findViewById(R.id.share_spinner);
				spinner.getOnItemSelectedListener().onItemSelected(spinner, new View(dialog.getContext()), position, position);
			}
		}
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void shareBookWithCoAuthor_thenChangeTheRight() throws Exception {
		int trips = new BookApi(host).mk(serverSid, "Trips").getData().getBook_id();
		BookActivity activity = startApp();
		ListView books = (ListView) activity.findViewById(R.id.booklistview);

		// Share with alice, edit right: the server has her as co-author; the row shows the badge.
		row(books, rowOf(books, "Trips")).findViewById(R.id.btn_book_setting).performClick();
		clickMenu(R.string.book_share);
		// Spinner position 2 ends up as share type 50002 on the server, as the next assertion
		// checks.
		shareDialogSet("alice", 2);
		settle();
		assertEquals(Integer.valueOf(50002), serverShare(trips, "alice"));
		assertEquals(View.VISIBLE, row(books, rowOf(books, "Trips")).findViewById(R.id.share_block).getVisibility());
		// ORs across every book in alice's own list, so the result is true if any of them is
		// Trips.
		boolean aliceSees = false;
		for (GetBookListOutput b : new BookApi(host).get_list(aliceSid).getData())
			aliceSees |= b.getBook_id() == trips;
		assertTrue(aliceSees);

		// Change her right to read only (the menu now offers "modify").
		row(books, rowOf(books, "Trips")).findViewById(R.id.btn_book_setting).performClick();
		// Once the book is shared, the popup offers book_share_modify instead of book_share.
		clickMenu(R.string.book_share_modify);
		// Position 1 ends up as 50001.
		shareDialogSet("alice", 1);
		settle();
		assertEquals(Integer.valueOf(50001), serverShare(trips, "alice"));
		pull();
		// After a pull, the share badge is still visible with the lower right.
		assertEquals(View.VISIBLE, row(books, rowOf(books, "Trips")).findViewById(R.id.share_block).getVisibility());
	}
}
