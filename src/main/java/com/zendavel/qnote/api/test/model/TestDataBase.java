/*
 * Holds books, notes and pages in in-memory lists for tests and finds them again by server id.
 * Each add copies the given object into a new one that gets a local id from a per-type counter.
 * The Direct methods only store or update objects. The plain add and edit methods first log a
 * TestChange with type "book", "note" or "page" and the current time into a sorted set, then call
 * the matching Direct method. A last sync time is kept alongside and starts at 0.
 */
package com.zendavel.qnote.api.test.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class TestDataBase {
	private List<TestBook> books;
	private List<TestNote> notes;
	private List<TestPage> pages;
	/**
	 * Kept in TestChange's own order; only the non-Direct add and edit methods add to it, and no
	 * method in this class reads it.
	 */
	private SortedSet<TestChange> changes;
	/**
	 * Next local id for each type, starting at 0 and raised by one on each Direct add; since
	 * nothing is removed, a new object's local id equals its index in its list.
	 */
	private int local_page_id = 0;
	private int local_note_id = 0;
	private int local_book_id = 0;
	private long last_sync_time = 0;

	public TestDataBase() {
		books = new ArrayList<TestBook>();
		notes = new ArrayList<TestNote>();
		pages = new ArrayList<TestPage>();

		changes = new TreeSet<TestChange>();
	}

	/**
	 * Stores a new page built field by field rather than source itself; the first call gives local
	 * id 0 and moves the counter to 1.
	 */
	public void addPageDirectly(TestPage source) {
		TestPage page = new TestPage();
		page.setLocal_page_id(local_page_id);
		page.setContent(source.getContent());
		page.setCover_url(source.getCover_url());
		page.setAuthority(source.getAuthority());
		page.setCreate_time(source.getCreate_time());
		page.setCreator(source.getCreator());
		page.setNote_id(source.getNote_id());
		page.setPage_id(source.getPage_id());
		page.setPage_type(source.getPage_type());
		page.setPage_name(source.getPage_name());
		page.setSort(source.getSort());
		page.setSource_url(source.getSource_url());
		page.setTag_list(source.getTag_list());
		page.setUpdate_time(source.getUpdate_time());
		local_page_id++;
		pages.add(page);
	}

	/**
	 * Updates every page whose page_id matches, not only the first, and keeps its local id;
	 * page_id is overwritten from source, so later lookups must use the new id. Throws only when
	 * nothing matched.
	 */
	public void editPageDirectly(int server_id, TestPage source) {
		boolean find = false;
		for (TestPage page : pages) {
			if (page.getPage_id() == server_id) {
				find = true;
				page.setContent(source.getContent());
				page.setCover_url(source.getCover_url());
				page.setAuthority(source.getAuthority());
				page.setCreate_time(source.getCreate_time());
				page.setCreator(source.getCreator());
				page.setNote_id(source.getNote_id());
				page.setPage_id(source.getPage_id());
				page.setPage_type(source.getPage_type());
				page.setPage_name(source.getPage_name());
				page.setSort(source.getSort());
				page.setSource_url(source.getSource_url());
				page.setTag_list(source.getTag_list());
				page.setUpdate_time(source.getUpdate_time());
			}
		}
		if (!find) {
			throw new IllegalArgumentException("server_id not found.");
		}
	}

	public void addPage(TestPage source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		// Read before addPageDirectly raises the counter, so the logged local id equals the one
		// the new page receives, e.g. 0 for the first page.
		change.setLocal_id(local_page_id);
		change.setServer_id(source.getPage_id());
		change.setType("page");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		addPageDirectly(source);
	}

	/**
	 * The change takes its server id from source, not from the server_id argument, and has no
	 * local id; it is logged before the edit, so it stays in the set even when the edit throws.
	 */
	public void editPage(int server_id, TestPage source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		change.setServer_id(source.getPage_id());
		change.setType("page");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		editPageDirectly(server_id, source);
	}

	/**
	 * Same copy pattern as addPageDirectly, using the note counter.
	 */
	public void addNoteDirectly(TestNote source) {
		TestNote note = new TestNote();
		note.setLocal_note_id(local_note_id);
		note.setBook_id(source.getBook_id());
		note.setBook_name(source.getBook_name());
		note.setCoauthor_list(source.getCoauthor_list());
		note.setColor(source.getColor());
		note.setCreate_time(source.getCreate_time());
		note.setCreator(source.getCreator());
		note.setDefault_page_type(source.getDefault_page_type());
		note.setIs_default(source.getIs_default());
		note.setNote_id(source.getNote_id());
		note.setNote_name(source.getNote_name());
		note.setNote_type(source.getNote_type());
		note.setPage_number(source.getPage_number());
		note.setSort(source.getSort());
		note.setUpdate_time(source.getUpdate_time());
		local_note_id++;
		notes.add(note);
	}

	/**
	 * As with pages, every matching note is updated, and note_id may change to source's value.
	 */
	public void editNoteDirectly(int server_id, TestNote source) {
		boolean find = false;
		for (TestNote note : notes) {
			if (note.getNote_id() == server_id) {
				find = true;
				note.setBook_id(source.getBook_id());
				note.setBook_name(source.getBook_name());
				note.setCoauthor_list(source.getCoauthor_list());
				note.setColor(source.getColor());
				note.setCreate_time(source.getCreate_time());
				note.setCreator(source.getCreator());
				note.setDefault_page_type(source.getDefault_page_type());
				note.setIs_default(source.getIs_default());
				note.setNote_id(source.getNote_id());
				note.setNote_name(source.getNote_name());
				note.setNote_type(source.getNote_type());
				note.setPage_number(source.getPage_number());
				note.setSort(source.getSort());
				note.setUpdate_time(source.getUpdate_time());
			}
		}
		if (!find) {
			throw new IllegalArgumentException("server_id not found.");
		}
	}

	public void addNote(TestNote source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		// Taken before addNoteDirectly increments it, so it matches the new note's local id.
		change.setLocal_id(local_note_id);
		change.setServer_id(source.getNote_id());
		change.setType("note");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		addNoteDirectly(source);
	}

	public void editNote(int server_id, TestNote source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		// Server id comes from source; logged even if editNoteDirectly throws.
		change.setServer_id(source.getNote_id());
		change.setType("note");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		editNoteDirectly(server_id, source);
	}

	/**
	 * Same copy pattern, using the book counter.
	 */
	public void addBookDirectly(TestBook source) {
		TestBook book = new TestBook();
		book.setLocal_book_id(local_book_id);
		book.setBook_id(source.getBook_id());
		book.setBook_name(source.getBook_name());
		book.setColor(source.getColor());
		book.setCreate_time(source.getCreate_time());
		book.setCreator(source.getCreator());
		book.setIs_default(source.isIs_default());
		book.setSort(source.getSort());
		book.setUpdate_time(source.getUpdate_time());
		local_book_id++;
		books.add(book);
	}

	public void editBookDirectly(int server_id, TestBook source) {
		boolean find = false;
		for (TestBook book : books) {
			if (book.getBook_id() == server_id) {
				find = true;
				book.setBook_id(source.getBook_id());
				book.setBook_name(source.getBook_name());
				book.setColor(source.getColor());
				book.setCreate_time(source.getCreate_time());
				book.setCreator(source.getCreator());
				book.setIs_default(source.isIs_default());
				book.setSort(source.getSort());
				book.setUpdate_time(source.getUpdate_time());
			}
		}
		if (!find) {
			throw new IllegalArgumentException("server_id not found.");
		}
	}

	public void addBook(TestBook source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		// Taken before addBookDirectly increments it, so it matches the new book's local id.
		change.setLocal_id(local_book_id);
		change.setServer_id(source.getBook_id());
		change.setType("book");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		addBookDirectly(source);
	}

	public void editBook(int server_id, TestBook source) {
		TestChange change = new TestChange();
		change.setEnabled(true);
		// Server id comes from source; logged even if editBookDirectly throws.
		change.setServer_id(source.getBook_id());
		change.setType("book");
		change.setUpdate_time(new Date().getTime());
		changes.add(change);
		editBookDirectly(server_id, source);
	}

	/**
	 * Linear scan that returns the first book with that server id, or null when none matches; if
	 * several share the id, later ones are never returned.
	 */
	public TestBook findBookByServerID(int server_id) {
		for (TestBook book : books) {
			if (book.getBook_id() == server_id) {
				return book;
			}
		}
		return null;
	}

	public TestNote findNoteByServerID(int server_id) {
		for (TestNote note : notes) {
			if (note.getNote_id() == server_id) {
				return note;
			}
		}
		return null;
	}

	public TestPage findPageByServerID(int server_id) {
		for (TestPage page : pages) {
			if (page.getPage_id() == server_id) {
				return page;
			}
		}
		return null;
	}

	/**
	 * Plain store; nothing else in this class changes it.
	 */
	public void setLastSyncTime(long last) {
		last_sync_time = last;
	}

	public long getLastSyncTime() {
		return last_sync_time;
	}
}
