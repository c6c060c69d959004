/*
 * Runs the app from its own start against the notes server reached through `host` and `serverSid`,
 * drawing the screens it passes through. Each test first puts books, pages, tasks, events or files
 * in place through the API clients or external storage. It then logs in with loginFromStart, walks
 * the screens by clicking rows and buttons, and follows each started activity with follow. Both
 * the setup and the checks use the same row names, so the data made up front decides which rows
 * exist to click. The slide-menu test chains screens, and each screen it opens becomes the start
 * of the next hop.
 */
package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.CalendarApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.TaskApi;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.FileActivity;
import com.zendavel.qnote.bookview.TagActivity;
import com.zendavel.qnote.qcalendar.QCalendarActivity;
import com.zendavel.qnote.settings.SettingsActivity;
import com.zendavel.qnote.template.TemplateActivity2;
import com.zendavel.qnote.todolist.TodoListActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app from its own start against the stand-in notes server; every screen reached is drawn to
 * target/screens (or -Dscreens.dir). `mvn -B test -Dtest=AppStartTest`.
 */
public class AppStartTest extends AppStartBase {

	@Test
	public void launchThenLoginShowsTheServersBooks() throws Exception {
		// The book is made before the app logs in, so the book list reached after login must
		// already hold it next to "My Notebook", a book this test does not create.
		new BookApi(host).mk(serverSid, "Travel");

		BookActivity books = loginFromStart();

		assertShows(books.findViewById(R.id.booklistview), "Travel");
		assertShows(books.findViewById(R.id.booklistview), "My Notebook");
	}

	@Test
	public void bookOpensNotePanelThenPageListThenPageViewer() throws Exception {
		// The page goes into the first note of the server's default book, so the "My Notebook" and
		// "My Note" rows clicked below must be that book and note for "Trip plan" to be listed.
		PageAddInput page = new PageAddInput();
		page.setNote_id(defaultNoteOnServer());
		page.setPage_name("Trip plan");
		page.setContent("<body><div>Pack the tent</div></body>");
		new PageApi(host).mk(serverSid, page);
		BookActivity books = loginFromStart();

		// Tapping a book starts no activity; it opens the sliding menu's secondary panel, which is
		// checked after settle() and drawn before a note is picked from it.
		clickRow((AdapterView<?>) books.findViewById(R.id.booklistview), "My Notebook");
		settle();
		assertTrue(books.getSlidingMenu().isSecondaryMenuShowing());
		snap(books);
		clickRow((AdapterView<?>) books.findViewById(R.id.notelistview), "My Note");
		// follow returns the activity that books started; the class check shows that picking a
		// note leads to the page list.
		Activity pages = follow(books);
		assertEquals(PageListActivity.class, pages.getClass());
		clickRow((AdapterView<?>) pages.findViewById(R.id.pagelistview), "Trip plan");
		Activity viewer = follow(pages);

		assertEquals(PageActivity.class, viewer.getClass());
		WebView web = (WebView) viewer.findViewById(R.id.page_webview);
		// The viewer hands the page HTML to the WebView with loadDataWithBaseURL, and the
		// Robolectric shadow keeps the last data passed in, so the page text can be checked
		// without rendering.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Pack the tent"));
	}

	@Test
	public void slideMenuOpensTodosTagsTemplatesCalendarFilesAndSettings() throws Exception {
		PageAddInput page = new PageAddInput();
		page.setNote_id(defaultNoteOnServer());
		page.setPage_name("Trip plan");
		page.setContent("<body><div>Pack the tent</div></body>");
		// The tag is set here so the tag screen reached later has a "trip" row to show.
		page.setTag_list(new String[] {"trip"});
		new PageApi(host).mk(serverSid, page);
		new TaskApi(host).mk(serverSid, "t1", "Buy tickets", false);
		CalendarSetInput event = new CalendarSetInput();
		event.setDesc("Team lunch");
		event.setAll_day(false);
		// The event times are built from today's date, so the calendar screen, opened on the
		// current day, has the event to list.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		event.setStart_date(today + " 12:00");
		event.setEnd_date(today + " 13:00");
		new CalendarApi(host).mk(serverSid, event);
		// A file as an attachment download leaves it in the download folder.
		File downloads = new File(Environment.getExternalStorageDirectory(), "Qnotes/localfolder");
		// mkdirs makes the download folder if it is missing, and its result is ignored; the file
		// written into it is what the file screen must list.
		downloads.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(downloads, "receipt.txt"));
		out.write("paid".getBytes("UTF-8"));
		out.close();
		BookActivity books = loginFromStart();

		// Each hop starts from the screen the last hop opened, so a failure stops the chain at the
		// first screen that did not open.
		Activity todos = fromSlideMenu(books, R.id.book_slide_btn, R.id.todoList);
		assertEquals(TodoListActivity.class, todos.getClass());
		// The task is looked for only after the "Tasks" row is clicked, so the check covers the
		// row under it.
		clickRow((AdapterView<?>) todos.findViewById(R.id.explistview), "Tasks");
		snap(todos);
		assertShows(todos.findViewById(R.id.explistview), "Buy tickets");

		Activity tags = fromSlideMenu(todos, R.id.todolist_slide_btn, R.id.tag_block);
		assertEquals(TagActivity.class, tags.getClass());
		assertShows(tags.findViewById(R.id.tag_expandable_lsit), "trip");

		Activity templates = fromSlideMenu(tags, R.id.tag_slide_btn, R.id.template_block);
		assertEquals(TemplateActivity2.class, templates.getClass());
		// Only the pager's size is checked: at least one template page must be there.
		assertTrue(((ViewPager) templates.findViewById(R.id.pager)).getAdapter().getCount() > 0);

		Activity calendar = fromSlideMenu(templates, R.id.template_list_slide_btn, R.id.calendar);
		assertEquals(QCalendarActivity.class, calendar.getClass());
		assertShows(calendar.findViewById(R.id.calendar_event_list), "Team lunch");

		Activity files = fromSlideMenu(calendar, R.id.calendar_slide_btn, R.id.fileList);
		assertEquals(FileActivity.class, files.getClass());
		assertShows(files.findViewById(R.id.files_listView), "receipt.txt");

		Activity settings = fromSlideMenu(files, R.id.file_slide_btn, R.id.settings);
		assertEquals(SettingsActivity.class, settings.getClass());
		// With nothing changed since login, the quality line must read the img_original string.
		assertEquals(settings.getString(R.string.img_original), ((TextView) settings.findViewById(R.id.quality_setting_text)).getText().toString());
	}

	/** Taps the screen's menu button, draws the open slide menu, then taps a row of it. */
	private Activity fromSlideMenu(Activity from, int menuButton, int row) throws Exception {
		// step() runs between the tap and the drawing so the menu is open when snap draws it; the
		// row is then tapped on the same screen.
		from.findViewById(menuButton).performClick();
		step();
		snap(from);
		from.findViewById(row).performClick();
		return follow(from);
	}

	private int defaultNoteOnServer() {
		// The first book flagged default is used; Boolean.TRUE.equals treats a null flag as not
		// default.
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData()) {
			if (Boolean.TRUE.equals(b.getIs_default()))
				return new NoteApi(host).get_list(serverSid, b.getBook_id()).getData().get(0).getNote_id();
		}
		// With no default book the test fails here with a message instead of going on with a
		// made-up note id.
		throw new AssertionError("no default book on the server");
	}
}
