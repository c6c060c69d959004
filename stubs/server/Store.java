/*
 * Part of the stand-in for the NAS notes service (see NotesServer): the in-memory data of every
 * account (books, notes, pages, tags, files) and the changes made to it. Nothing is ever dropped:
 * a removed item keeps its id with enabled=false and a new update time, so dump/meta can report it.
 */
package server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Store {

	static final int BOOK_SYSTEM = 60001, BOOK_NORMAL = 60002;
	static final int NOTE_NORMAL = 30001, NOTE_TRASH = 30002, NOTE_COLLISION = 30003;
	static final int PAGE_NORMAL = 10001;
	static final int APP_NORMAL = 0, APP_CALENDAR = 1, APP_TASK = 2;
	static final int AUTH_OWNER = 40001, AUTH_FULL = 40002, AUTH_EDIT = 40003, AUTH_READ = 40004,
			AUTH_SYSTEM = 40006, AUTH_COLLISION = 40007;
	static final int SHARE_READ = 50001, SHARE_EDIT = 50002, SHARE_FULL = 50003;

	static final class Account {
		int uid;
		String name;
		String password;
		String lang = "en";
		boolean ready;
		int sysBook, trashNote, collisionNote, defaultBook, defaultNote, calendarPage, taskPage;
	}

	static final class Book {
		int id;
		String name;
		String color = "#1E90FF";
		Account owner;
		long created, updated;
		boolean isDefault;
		int sort;
		int type = BOOK_NORMAL;
		int ver = 1;
		boolean enabled = true;
		final Map<String, Integer> coauthors = new LinkedHashMap<String, Integer>();
	}

	static final class Note {
		int id;
		int bookId;
		String name;
		String color = "#1E90FF";
		String creator;
		long created, updated;
		int type = NOTE_NORMAL;
		int defaultPageType = PAGE_NORMAL;
		boolean isDefault;
		int sort;
		int ver = 1;
		boolean enabled = true;
	}

	static final class Page {
		int id;
		int noteId;
		int trashedFrom;
		String name = "";
		String content = "<body></body>";
		String creator, lastEditor;
		int type = PAGE_NORMAL;
		String sourceUrl = "", coverUrl = "", memo = "";
		Double lat, lon;
		long created, updated;
		int sort;
		int ver = 1;
		int appType = APP_NORMAL;
		final List<Integer> tags = new ArrayList<Integer>();
		boolean enabled = true;
		String code;
		String publicLink, passCode;
		int publicType;
		final List<FileItem> attachments = new ArrayList<FileItem>();
		final List<FileItem> images = new ArrayList<FileItem>();

		boolean encrypted() {
			return code != null;
		}
	}

	static final class Tag {
		int id;
		String name;
		int ownerUid;
	}

	static final class FileItem {
		String id;
		String name;
		String mime;
		byte[] data;
		long time;

		String ext() {
			int dot = name.lastIndexOf('.');
			return dot < 0 ? "" : name.substring(dot + 1);
		}
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Account> sessions = new LinkedHashMap<String, Account>();
	final Map<Integer, Book> books = new TreeMap<Integer, Book>();
	final Map<Integer, Note> notes = new TreeMap<Integer, Note>();
	final Map<Integer, Page> pages = new TreeMap<Integer, Page>();
	final Map<Integer, Tag> tags = new TreeMap<Integer, Tag>();
	private int seq = 0;
	private int fileSeq = 0;
	private long lastTime = 0;
	private final SecureRandom random = new SecureRandom();

	Store(Map<String, String> users) {
		int nextUid = 1000;
		for (Map.Entry<String, String> e : users.entrySet()) {
			Account a = new Account();
			a.name = e.getKey();
			a.password = e.getValue();
			a.uid = "admin".equals(a.name) ? 0 : nextUid++;
			accounts.put(a.name, a);
		}
	}

	/** The current time in ms, rising strictly from call to call, so each change has its own time. */
	long now() {
		long t = System.currentTimeMillis();
		lastTime = t > lastTime ? t : lastTime + 1;
		return lastTime;
	}

	String newToken(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	String newFileId() {
		return String.valueOf(++fileSeq);
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(Request.UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte x : d) {
				sb.append(String.format("%02x", x & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- creation ---------------------------------------------------------------------------

	/** At an account's first login: the system book with trash and collision notes, and the default book and note with the calendar and task pages. */
	void prepare(Account a) {
		if (a.ready) {
			return;
		}
		a.ready = true;
		Book sys = addBook(a, "System");
		sys.type = BOOK_SYSTEM;
		a.sysBook = sys.id;
		Note trash = addNote(a, sys, "Trash", null);
		trash.type = NOTE_TRASH;
		a.trashNote = trash.id;
		Note collision = addNote(a, sys, "Conflicted", null);
		collision.type = NOTE_COLLISION;
		a.collisionNote = collision.id;
		Book def = addBook(a, "My Notebook");
		def.isDefault = true;
		a.defaultBook = def.id;
		Note defNote = addNote(a, def, "My Note", null);
		defNote.isDefault = true;
		a.defaultNote = defNote.id;
		Page cal = addPage(a, defNote, "Calendar");
		cal.appType = APP_CALENDAR;
		a.calendarPage = cal.id;
		Page task = addPage(a, defNote, "Tasks");
		task.appType = APP_TASK;
		a.taskPage = task.id;
	}

	Book addBook(Account a, String name) {
		Book b = new Book();
		b.id = ++seq;
		b.name = name;
		b.owner = a;
		b.created = b.updated = now();
		b.sort = books.size();
		books.put(b.id, b);
		return b;
	}

	Note addNote(Account a, Book b, String name, String color) {
		Note n = new Note();
		n.id = ++seq;
		n.bookId = b.id;
		n.name = name;
		if (color != null && color.length() > 0) {
			n.color = color;
		}
		n.creator = a.name;
		n.created = n.updated = now();
		n.sort = notes.size();
		notes.put(n.id, n);
		return n;
	}

	Page addPage(Account a, Note n, String name) {
		Page p = new Page();
		p.id = ++seq;
		p.noteId = n.id;
		p.name = name;
		p.creator = p.lastEditor = a.name;
		p.created = p.updated = now();
		p.sort = pages.size();
		pages.put(p.id, p);
		return p;
	}

	// ---- visibility -------------------------------------------------------------------------

	/** The authority of the account on the book, or 0 when the account may not see it. */
	int authority(Account a, Book b) {
		if (b == null) {
			return 0;
		}
		if (b.owner == a) {
			return b.type == BOOK_SYSTEM ? AUTH_SYSTEM : AUTH_OWNER;
		}
		Integer share = b.coauthors.get(a.name);
		if (share == null) {
			return 0;
		}
		return share == SHARE_FULL ? AUTH_FULL : share == SHARE_EDIT ? AUTH_EDIT : AUTH_READ;
	}

	int authority(Account a, Note n) {
		Book b = books.get(n.bookId);
		int auth = authority(a, b);
		if (auth != 0 && n.type == NOTE_COLLISION) {
			return AUTH_COLLISION;
		}
		return auth;
	}

	boolean canWrite(Account a, Book b) {
		int auth = authority(a, b);
		return auth == AUTH_OWNER || auth == AUTH_FULL || auth == AUTH_EDIT || auth == AUTH_SYSTEM;
	}

	/** An enabled book the account may see, else null. */
	Book book(Account a, int id) {
		Book b = books.get(id);
		return b != null && b.enabled && authority(a, b) != 0 ? b : null;
	}

	Note note(Account a, int id) {
		Note n = notes.get(id);
		return n != null && n.enabled && book(a, n.bookId) != null ? n : null;
	}

	Page page(Account a, int id) {
		Page p = pages.get(id);
		return p != null && p.enabled && note(a, p.noteId) != null ? p : null;
	}

	Book bookOf(Note n) {
		return books.get(n.bookId);
	}

	Note noteOf(Page p) {
		return notes.get(p.noteId);
	}

	List<Book> visibleBooks(Account a, boolean withRemoved) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : books.values()) {
			if ((b.enabled || withRemoved) && authority(a, b) != 0) {
				list.add(b);
			}
		}
		return list;
	}

	List<Note> notesOf(Book b, boolean withRemoved) {
		List<Note> list = new ArrayList<Note>();
		for (Note n : notes.values()) {
			if (n.bookId == b.id && (n.enabled || withRemoved)) {
				list.add(n);
			}
		}
		return list;
	}

	List<Page> pagesOf(Note n, boolean withRemoved) {
		List<Page> list = new ArrayList<Page>();
		for (Page p : pages.values()) {
			if (p.noteId == n.id && (p.enabled || withRemoved)) {
				list.add(p);
			}
		}
		return list;
	}

	/** Enabled pages of every enabled note the account may see, outside the trash. */
	List<Page> livePages(Account a) {
		List<Page> list = new ArrayList<Page>();
		for (Page p : pages.values()) {
			Note n = notes.get(p.noteId);
			if (p.enabled && n != null && n.type != NOTE_TRASH && note(a, n.id) != null) {
				list.add(p);
			}
		}
		return list;
	}

	// ---- changes ----------------------------------------------------------------------------

	void touch(Page p, Account by) {
		p.updated = now();
		p.ver++;
		if (by != null) {
			p.lastEditor = by.name;
		}
	}

	/** Moves a page into the trash note of the account that owns its book. */
	void trash(Page p) {
		Note n = notes.get(p.noteId);
		Account owner = books.get(n.bookId).owner;
		if (n.type == NOTE_TRASH) {
			remove(p);
			return;
		}
		p.trashedFrom = p.noteId;
		p.noteId = owner.trashNote;
		p.updated = now();
	}

	void remove(Page p) {
		p.enabled = false;
		p.updated = now();
	}

	/** Puts a trashed page back into its note, or into the default note when that note is gone. */
	void restore(Page p, Account a) {
		Note back = p.trashedFrom == 0 ? null : note(a, p.trashedFrom);
		p.noteId = back != null ? back.id : a.defaultNote;
		p.trashedFrom = 0;
		p.updated = now();
	}

	void removeNote(Note n) {
		for (Page p : pagesOf(n, false)) {
			trash(p);
		}
		n.enabled = false;
		n.updated = now();
	}

	void removeBook(Book b) {
		for (Note n : notesOf(b, false)) {
			removeNote(n);
		}
		b.enabled = false;
		b.updated = now();
	}

	/** Sets the page's tags from names, making tags of this account that don't exist yet. */
	void setTags(Page p, Account a, List<String> names) {
		p.tags.clear();
		for (String name : names) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			Tag t = tagByName(a, name);
			if (t == null) {
				t = new Tag();
				t.id = ++seq;
				t.name = name;
				t.ownerUid = a.uid;
				tags.put(t.id, t);
			}
			if (!p.tags.contains(t.id)) {
				p.tags.add(t.id);
			}
		}
	}

	Tag tagByName(Account a, String name) {
		for (Tag t : tags.values()) {
			if (t.ownerUid == a.uid && t.name.equals(name)) {
				return t;
			}
		}
		return null;
	}

	int tagPageCount(Account a, Tag t) {
		int count = 0;
		for (Page p : livePages(a)) {
			if (p.tags.contains(t.id)) {
				count++;
			}
		}
		return count;
	}
}
