/*
 * Shared fixture for the page screen tests. It seeds a book, two notes and four pages on the
 * server through the APIs and starts the app. Its helpers read page names back from the server and
 * map names to local ids with SQL on the app's tables. openNote opens a note's page list the way a
 * person would, tapping a book and then a note.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.PageAddInput;

import java.util.ArrayList;
import java.util.List;


public abstract class PagesTestBase extends BooksTestBase {

	/**
	 * Server ids of the Trips book and the Day 1 and Day 2 notes, set by seedAndStart or by a test
	 * that seeds by hand.
	 */
	protected int trips;
	protected int day1;
	protected int day2;

	protected int serverPage(int snid, String name, String content) {
		PageAddInput in = new PageAddInput();
		in.setNote_id(snid);
		in.setPage_name(name);
		in.setContent(content);
		// Returns the server page id of the new page.
		return new PageApi(host).mk(serverSid, in).getData().getPage_id();
	}

	protected List<String> serverPages(int snid) {
		List<String> out = new ArrayList<String>();
		for (GetPageListOutput p : new PageApi(host).get_list(serverSid, snid).getData())
			out.add(p.getPage_name());
		return out;
	}

	protected int cpid(String name) {
		return Integer.parseInt(text("SELECT cp_id FROM PageTable WHERE page_name = '" + name + "'", "cp_id"));
	}

	protected int cnid(String name) {
		return Integer.parseInt(text("SELECT cn_id FROM NoteTable WHERE note_name = '" + name + "'", "cn_id"));
	}

	protected View pageRow(ListView pages, String name) {
		int pos = names(pages, R.id.page_title).indexOf(name);
		// Fails with the current row names when the page is missing.
		assertTrue(name + " in " + names(pages, R.id.page_title), pos >= 0);
		return row(pages, pos);
	}

	/** The page list of a note, opened from the note panel as a person would. */
	protected PageListActivity openNote(BookActivity books, String bookName, String noteName) throws Exception {
		ListView bookList = (ListView) books.findViewById(R.id.booklistview);
		int pos = names(bookList, R.id.bk_name).indexOf(bookName);
		bookList.performItemClick(row(bookList, pos), pos, pos);
		idle();
		// Clicking a book fills the note list in the sliding menu's secondary panel.
		ListView notes = (ListView) books.getSlidingMenu().getSecondaryMenu().findViewById(R.id.notelistview);
		pos = names(notes, R.id.note_name).indexOf(noteName);
		assertTrue(noteName, pos >= 0);
		notes.performItemClick(row(notes, pos), pos, pos);
		PageListActivity list = open(books, PageListActivity.class);
		settle();
		return list;
	}

	protected BookActivity seedAndStart() throws Exception {
		trips = new BookApi(host).mk_only(serverSid, "Trips").getData().getBook_id();
		day1 = new NoteApi(host).mk_only(serverSid, "Day 1", "#9b9b9b", trips).getData().getNote_id();
		day2 = new NoteApi(host).mk_only(serverSid, "Day 2", "#9b9b9b", trips).getData().getNote_id();
		serverPage(day1, "Beach", "<body><div>sand and sea</div></body>");
		serverPage(day1, "Museum", "<body><div>old things</div></body>");
		serverPage(day1, "Dinner", "<body><div>fish</div></body>");
		serverPage(day1, "Lunch", "<body><div>bread</div></body>");
		// All four pages go into Day 1; Day 2 starts empty.
		return startApp();
	}
}
