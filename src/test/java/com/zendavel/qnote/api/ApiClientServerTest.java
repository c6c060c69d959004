/*
 * Calls the app's API clients directly against the notes server on a loopback port, using `host`
 * and the logged-in `serverSid` from AppStartBase. Each test makes what it needs through the
 * clients and reads it back through them. It checks the returned status codes and data: 0 for
 * success, and the specific codes for a wrong password, a wrong page code or a stale version.
 * makePage builds a book, a note and a page in that order, because each call needs the id the
 * previous one returned. find searches a returned book list by id, so the same helper can show
 * that a book is there and that it is gone.
 */
package com.zendavel.qnote.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.api.model.BookAddOutput;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.model.CalendarSetOutput;
import com.zendavel.qnote.api.model.DumpBookMetaOutput;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.GetDumpMetaOutput;
import com.zendavel.qnote.api.model.NoteAddOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.PageEditOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's API clients against the stand-in notes server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest extends AppStartBase {
	private int makePage(String content) {
		// mk_only is used for the book and the note, so only the page made below goes into them.
		BookAddOutput book = new BookApi(host).mk_only(serverSid, "Book").getData();
		NoteAddOutput note = new NoteApi(host).mk_only(serverSid, "Note", "#ff0000", book.getBook_id()).getData();
		PageAddInput input = new PageAddInput();
		input.setNote_id(note.getNote_id());
		input.setPage_name("Page");
		input.setContent(content);
		// The page id comes from the data of the reply to PageApi.mk.
		return new PageApi(host).mk(serverSid, input).getData().getPage_id();
	}

	/**
	 * A linear scan that returns the first book with the id, or null when none has it; callers
	 * check presence and absence through that null.
	 */
	private static DumpBookMetaOutput find(List<? extends DumpBookMetaOutput> books, int id) {
		for (DumpBookMetaOutput book : books) {
			if (book.getBook_id() == id) {
				return book;
			}
		}
		return null;
	}

	@Test
	public void loginWithRightAndWrongPassword() {
		ReturnMessage<User> right = new UserApi(host).login("admin", "secret", "unitest");
		ReturnMessage<User> wrong = new UserApi(host).login("admin", "wrong-password", "unitest");

		assertEquals(0, right.getStatus().intValue());
		assertEquals("admin", right.getData().getUser_name());
		assertEquals(0, right.getData().getUid());
		assertTrue(right.getData().getSid().length() > 0);
		// The wrong password gets status 103 and no user data, while the right one gets status 0,
		// the user's name, uid 0 and a non-empty session id.
		assertEquals(103, wrong.getStatus().intValue());
		assertNull(wrong.getData());
	}

	@Test
	public void bookIsMadeListedReadRenamedAndRemoved() {
		BookApi api = new BookApi(host);
		int id = api.mk(serverSid, "Travel").getData().getBook_id();

		GetBookListOutput listed = (GetBookListOutput) find(api.get_list(serverSid).getData(), id);
		assertEquals("Travel", listed.getBook_name());
		// A book made with mk is listed with one note, unlike the books made with mk_only
		// elsewhere.
		assertEquals(1, listed.getNote_list().size());
		assertEquals("Travel", api.read(serverSid, id).getData().getBook_name());

		BookEditInput edit = new BookEditInput();
		edit.setBook_name("Trips");
		assertEquals(0, api.edit(serverSid, id, edit).getStatus().intValue());
		assertEquals("Trips", api.read(serverSid, id).getData().getBook_name());

		assertEquals(0, api.rm(serverSid, id).getStatus().intValue());
		// After rm, reading the book gives null data and the list no longer has it.
		assertNull(api.read(serverSid, id).getData());
		assertNull(find(api.get_list(serverSid).getData(), id));
	}

	@Test
	public void pageEditNeedsTheCurrentVersion() {
		int pageId = makePage("<body><div>first</div></body>");
		PageApi api = new PageApi(host);
		assertEquals("<body><div>first</div></body>", api.read(serverSid, pageId).getData().getContent());

		PageEditInput edit = new PageEditInput();
		edit.setContent("<body><div>second</div></body>");
		// Version 1 is sent twice: the first edit matches and moves the page to version 2, while
		// the second still says 1, so it gets status 208 and the page keeps "second" at version 2.
		edit.setVer(1);
		ReturnMessage<PageEditOutput> current = api.edit(serverSid, pageId, edit);
		ReturnMessage<PageEditOutput> stale = api.edit(serverSid, pageId, edit);

		assertEquals(0, current.getStatus().intValue());
		assertEquals(2, current.getData().getVersion().intValue());
		assertEquals(208, stale.getStatus().intValue());
		ReadPageOutput page = api.read(serverSid, pageId).getData();
		assertEquals("<body><div>second</div></body>", page.getContent());
		assertEquals(2, page.getVer().intValue());
	}

	@Test
	public void dumpMetaGivesWhatChangedSinceTheLastDump() throws Exception {
		BookApi books = new BookApi(host);
		DumpApi dump = new DumpApi(host);
		int renamed = books.mk_only(serverSid, "Old name").getData().getBook_id();
		int removed = books.mk_only(serverSid, "Doomed").getData().getBook_id();
		// A since-time of 0 gives the whole account, and there the book about to be removed is
		// still listed with enable 1.
		GetDumpMetaOutput full = dump.dump_meta(serverSid, 0).getData();
		assertEquals(1, find(full.getBookList(), removed).getEnable().intValue());
		// The first book of the full dump is taken as one that the edits below leave alone.
		int untouched = full.getBookList().get(0).getBook_id();

		// The sleep of over a second makes the whole-second cutoff come later than the creations,
		// so they are left out of the delta while the rename and the removal after it are counted;
		// creations at second t give a cutoff of t+1.
		Thread.sleep(1100);
		long lastDump = System.currentTimeMillis() / 1000;
		BookEditInput edit = new BookEditInput();
		edit.setBook_name("New name");
		books.edit(serverSid, renamed, edit);
		books.rm(serverSid, removed);
		GetDumpMetaOutput delta = dump.dump_meta(serverSid, lastDump).getData();

		assertEquals("New name", find(delta.getBookList(), renamed).getBook_name());
		// A removed book stays in the delta with enable 0 instead of being dropped, and a book not
		// changed since the cutoff is not in it.
		assertEquals(0, find(delta.getBookList(), removed).getEnable().intValue());
		assertNull(find(delta.getBookList(), untouched));
	}

	@Test
	public void calendarEventIsFoundInItsMonth() {
		CalendarApi api = new CalendarApi(host);
		CalendarSetInput input = new CalendarSetInput();
		input.setCalendar_id("event-1");
		input.setDesc("Dentist");
		input.setAll_day(false);
		input.setStart_date("2026-03-10 09:00");
		input.setEnd_date("2026-03-10 10:00");
		ReturnMessage<CalendarSetOutput> made = api.mk(serverSid, input);

		// The event lies inside month 3 of that year, so the query for month 3 must return it and
		// the query for month 4 must return nothing.
		List<CalendarQueryOutput> march = api.query_by_month(serverSid, new CalendarQueryInput(), 2026, 3).getData();
		List<CalendarQueryOutput> april = api.query_by_month(serverSid, new CalendarQueryInput(), 2026, 4).getData();

		assertEquals(0, made.getStatus().intValue());
		assertEquals(1, march.size());
		assertEquals("event-1", march.get(0).getCalendar_id());
		assertEquals("Dentist", march.get(0).getDescription());
		// Making an event also makes a page, and the month query reports that same page id.
		assertEquals(made.getData().getPage_id(), march.get(0).getPage_id());
		assertFalse(march.get(0).getAll_day());
		assertTrue(april.isEmpty());
	}

	@Test
	public void encryptedPageOpensOnlyWithItsCode() {
		int pageId = makePage("<body><div>secret text</div></body>");
		PageApi api = new PageApi(host);

		// The page is encrypted with the code "1234"; reading with any other code gives status 103
		// and no data.
		assertEquals(0, api.encrypt(serverSid, pageId, "1234", true).getStatus().intValue());
		ReturnMessage<ReadPageOutput> wrong = api.readWithEncryptCode(serverSid, pageId, "0000");
		ReturnMessage<ReadPageOutput> right = api.readWithEncryptCode(serverSid, pageId, "1234");

		assertEquals(103, wrong.getStatus().intValue());
		assertNull(wrong.getData());
		assertEquals(0, right.getStatus().intValue());
		assertNotNull(right.getData());
		assertEquals("<body><div>secret text</div></body>", right.getData().getContent());
		// The right code returns the original content, and the encrypt flag reads 1.
		assertEquals(1, right.getData().getEncrypt().intValue());
	}
}
