package com.zendavel.qnote.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.NoteInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data layer end to end: DBUtilityAP writes through QNoteProvider into the QNoteDB tables and
 * reads back through the provider's table and rawQuery URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	@Test
	public void bookAndNoteReadBackWithTheNoteCountTheBookListShows() {
		Context context = RuntimeEnvironment.getApplication();
		int settingID = 1;

		BookInfoData book = new BookInfoData();
		book.setBookName("Travel");
		book.setBookCreator("admin");
		book.setBookCreateTime("1700000000000");
		book.setBookUpdateTime("1700000000000");
		book.setSettingID(settingID);
		book.setBookType(60002);
		book.setAuthority(0x7);
		int cbid = (int) DBUtilityAP.insertBookTable(context, book, true);
		assertTrue(cbid > 0);

		NoteInfoData note = new NoteInfoData();
		note.setNoteName("Japan");
		note.setNoteCreator("admin");
		note.setNoteCreateTime("1700000000000");
		note.setNoteUpdateTime("1700000000000");
		note.setBookID(cbid);
		note.setSettingID(settingID);
		note.setNoteType(30001);
		note.setColor("#ff0000");
		int cnid = (int) DBUtilityAP.insertNoteTable(context, note, true);
		assertTrue(cnid > 0);

		// The book list (BookActivity) reads the books through rawQuery.
		Cursor books = DBUtilityAP.queryAllBooksCursor(context, settingID);
		assertEquals(1, books.getCount());
		books.moveToFirst();
		BookInfoData bookRead = new BookInfoData(books);
		books.close();
		assertEquals(cbid, bookRead.getBookCID());
		assertEquals("Travel", bookRead.getBookName());
		assertEquals(-1, bookRead.getBookSID());

		// BookAdapter shows the number of rows of this query as the book's note count.
		Cursor noteCount = DBUtilityAP.queryNotesCursorByBookID(context, cbid, new String[] { "cn_id" });
		assertEquals(1, noteCount.getCount());
		noteCount.close();

		Cursor notes = DBUtilityAP.queryNoteByNoteCID(context, cnid);
		notes.moveToFirst();
		NoteInfoData noteRead = new NoteInfoData(notes);
		notes.close();
		assertEquals("Japan", noteRead.getNoteName());
		assertEquals(cbid, noteRead.getBookID());
		assertEquals("#ff0000", noteRead.getColor());
	}

	@Test
	public void noteSweepAfterOneBooksRefreshKeepsTheOtherBooksNotes() {
		Context context = RuntimeEnvironment.getApplication();
		int settingID = 1;
		int gone = unmarkedNote(context, settingID, 1, 40);
		int kept = unmarkedNote(context, settingID, 2, 41);

		// Book 1's notes came from the server; its notes the reply did not mark are removed.
		DBUtilityAP.deleteAllNonUpdateNote(context, 1, settingID);

		Cursor notes = DBUtilityAP.queryNoteByNoteCID(context, gone);
		assertEquals(0, notes.getCount());
		notes.close();
		notes = DBUtilityAP.queryNoteByNoteCID(context, kept);
		assertEquals(1, notes.getCount());
		notes.close();
	}

	/** A synced note of a book, not (yet) marked by a refresh of that book. */
	private static int unmarkedNote(Context context, int settingID, int cbid, int snid) {
		NoteInfoData note = new NoteInfoData();
		note.setNoteSID(snid);
		note.setNoteName("Note " + snid);
		note.setBookID(cbid);
		note.setSettingID(settingID);
		note.setUpdateCheck(false);
		return (int) DBUtilityAP.insertNoteTable(context, note, true);
	}
}
