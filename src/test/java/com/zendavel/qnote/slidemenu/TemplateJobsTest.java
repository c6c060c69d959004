/*
 * Drives the meeting template screen from the logged-in start through to the server. openTemplates
 * walks from the book list to the tag screen and then the template screen. A test fills fields of
 * the form shown in the ViewPager, and commitAndSave commits it, saves the resulting editor page
 * and reads that page's content back through PageApi. serverPageID maps the local page id to the
 * sp_id that sync stores, which is not positive until the upload has happened, so commitAndSave
 * polls it before reading. The Chinese tests reuse the same path through chineseForm with a tab
 * index.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.TagActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.template.TemplateActivity2;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Meeting templates from the slide menu of the app's own start: the filled form opens the editor,
 * whose save puts a page with the typed values on the server.
 */
public class TemplateJobsTest extends AppStartBase {

	private TemplateActivity2 openTemplates() throws Exception {
		BookActivity books = loginFromStart();
		// A screen opened after the first pull knows the default note.
		books.findViewById(R.id.tag_block).performClick();
		// The screen reached from the book list must be the tag screen before its template block
		// is clicked.
		Activity tags = follow(books);
		assertEquals(TagActivity.class, tags.getClass());
		tags.findViewById(R.id.template_block).performClick();
		return (TemplateActivity2) follow(tags);
	}

	/** Commits the form, saves the editor's page, and returns the page's content on the server. */
	private String commitAndSave(TemplateActivity2 templates) throws Exception {
		templates.findViewById(R.id.template_commit_button).performClick();
		QNoteEditorActivity editor = (QNoteEditorActivity) follow(templates);
		// The editor must have been opened with pageType 5 in its bundle; TemplateActivity2Test
		// checks the same value without the full start.
		assertEquals(5, editor.getIntent().getBundleExtra("pageEditorBundle").getInt("pageType"));
		((EditText) editor.findViewById(R.id.page_title)).setText("Meeting");
		editor.findViewById(R.id.editor_btn_test).performClick();
		// step is called so the save click's follow-up work has run before the started intent is
		// inspected.
		step();
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity; the
		// pageID it carries is the local id, which serverPageID looks up by CID.
		Intent shown = shadowOf(app).peekNextStartedActivity();
		assertEquals(PageActivity.class.getName(), shown.getComponent().getClassName());
		final int cpid = shown.getBundleExtra("pageViewerBundle").getInt("pageID");
		// The upload is asynchronous, so the server id is polled until it is positive; reading
		// earlier would ask the server for a page it does not have yet.
		waitFor("the page on the server", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return serverPageID(cpid) > 0;
			}
		});
		// settle runs once the id has appeared and before the content is read.
		settle();
		int spid = serverPageID(cpid);
		return new PageApi(host).read(serverSid, spid).getData().getContent();
	}

	/**
	 * Returns the sp_id of the local page row with client id cpid; the cursor is closed on each
	 * call because waitFor may call this many times.
	 */
	private int serverPageID(int cpid) {
		android.database.Cursor cur = com.zendavel.qnote.DataBase.DBUtilityAP.queryPageByPageCID(app, cpid);
		int spid = com.zendavel.qnote.DataBase.DBUtilityAP.getFieldID(cur, "sp_id");
		cur.close();
		return spid;
	}

	@Test
	public void englishMeetingFormBecomesAPageWithTheTypedValues() throws Exception {
		TemplateActivity2 templates = openTemplates();
		View form = ((ViewPager) templates.findViewById(R.id.pager)).getChildAt(0);
		((EditText) form.findViewById(R.id.template_meeting_en_3e)).setText("Budget <2027>");
		((EditText) form.findViewById(R.id.template_meeting_en_4e)).setText("Room 4");
		((EditText) form.findViewById(R.id.template_meeting_en_11e)).setText("Travel costs");
		((EditText) form.findViewById(R.id.template_meeting_en_14e)).setText("Approved");
		String content = commitAndSave(templates);
		// The typed angle brackets must come back escaped as &lt; and &gt;; the content is the
		// assertion message so a failure shows what the server holds.
		assertTrue(content, content.contains("Budget &lt;2027&gt;") && content.contains("Room 4")
				&& content.contains("Travel costs") && content.contains("Approved"));
	}

	/** Chinese offers the simple and the complete meeting form as two tabs. */
	private String chineseForm(int tab, int firstField, String first, int lastField, String last) throws Exception {
		TemplateActivity2 templates = openTemplates();
		ViewPager pager = (ViewPager) templates.findViewById(R.id.pager);
		// Chinese gets two forms, so tab 0 and tab 1 correspond to pager children 0 and 1.
		assertEquals(2, pager.getAdapter().getCount());
		((TabHost) templates.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		// step after switching the tab so the pager has moved before its child is looked up.
		step();
		View form = pager.getChildAt(tab);
		((EditText) form.findViewById(firstField)).setText(first);
		((EditText) form.findViewById(lastField)).setText(last);
		return commitAndSave(templates);
	}

	@Test
	@Config(qualifiers = "zh-w360dp-h640dp-xhdpi")
	public void chineseSimpleMeetingFormBecomesAPage() throws Exception {
		String content = chineseForm(0, R.id.template_simple_meeting_1, "Weekly sync", R.id.template_simple_meeting_5, "Room 7");
		assertTrue(content, content.contains("Weekly sync") && content.contains("Room 7"));
	}

	@Test
	@Config(qualifiers = "zh-w360dp-h640dp-xhdpi")
	public void chineseCompleteMeetingFormBecomesAPage() throws Exception {
		String content = chineseForm(1, R.id.template_complete_meeting_1, "Quarterly review", R.id.template_complete_meeting_25, "Send minutes");
		assertTrue(content, content.contains("Quarterly review") && content.contains("Send minutes"));
	}
}
