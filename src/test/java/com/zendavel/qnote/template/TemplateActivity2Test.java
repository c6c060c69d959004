/*
 * Tests TemplateActivity2 alone, without the login path. ScreensFixture.login prepares a logged-in
 * database whose book and note client ids are passed in as extras. The test fills form fields,
 * commits, and inspects the intent the activity starts rather than opening the editor. The
 * templateXML string in that intent's bundle is checked for the escaping and placement of fields,
 * for the English form and for the complete Chinese tab.
 */
package com.zendavel.qnote.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.editor.QNoteEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivity2Test {

	private Context context;
	private ScreensFixture fixture;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Provides bookCID and noteCID, which the first test passes in and expects back in the
		// editor bundle.
		fixture = ScreensFixture.login(context);
	}

	@Test
	public void filledMeetingFormOpensEditorWithTemplateXml() {
		Intent start = new Intent(context, TemplateActivity2.class);
		start.putExtra("bookID", fixture.bookCID);
		start.putExtra("noteID", fixture.noteCID);
		TemplateActivity2 activity = Robolectric.buildActivity(TemplateActivity2.class, start).setup().get();
		// Idling the main looper runs posted work so the pager has built its page views before
		// getChildAt.
		shadowOf(Looper.getMainLooper()).idle();

		// The default test locale is English, so the pager holds the English meeting form.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		View form = pager.getChildAt(0);
		((EditText) form.findViewById(R.id.template_meeting_en_3e)).setText("Budget <2027>");
		((EditText) form.findViewById(R.id.template_meeting_en_4e)).setText("Room 4");
		((EditText) form.findViewById(R.id.template_meeting_en_11e)).setText("Travel costs");
		((EditText) form.findViewById(R.id.template_meeting_en_14e)).setText("Approved");

		activity.findViewById(R.id.template_commit_button).performClick();

		// getNextStartedActivity takes the intent the commit started; the editor itself is never
		// created.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(QNoteEditorActivity.class.getName(), next.getComponent().getClassName());
		Bundle bundle = next.getBundleExtra("pageEditorBundle");
		// noteID and bookID must come back as passed in the start extras.
		assertEquals(5, bundle.getInt("pageType"));
		assertEquals(fixture.noteCID, bundle.getInt("noteID"));
		assertEquals(fixture.bookCID, bundle.getInt("bookID"));
		String xml = bundle.getString("templateXML");
		assertTrue(xml, xml.startsWith("<body>"));
		// Typed angle brackets are escaped; fields 3 and 4 end list items, field 11 opens an
		// ordered list and field 14 closes the last div before the body ends.
		assertTrue(xml, xml.contains("Budget &lt;2027&gt;</li>"));
		assertTrue(xml, xml.contains("Room 4</li>"));
		assertTrue(xml, xml.contains("<ol><li>Travel costs</li>"));
		assertTrue(xml, xml.contains("Approved</div></body>"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseCompleteMeetingTabOpensEditorWithItsForm() {
		// Built without extras, unlike the English test, so only the generated XML is checked.
		TemplateActivity2 activity = Robolectric.buildActivity(TemplateActivity2.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Chinese gets the simple and the complete meeting tabs; the second tab is picked.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Switching the tab moves the pager to the same index once the looper has run.
		assertEquals(1, pager.getCurrentItem());
		View form = pager.getChildAt(1);
		((EditText) form.findViewById(R.id.template_complete_meeting_1)).setText("Quarterly review");
		((EditText) form.findViewById(R.id.template_complete_meeting_25)).setText("Send minutes");

		activity.findViewById(R.id.template_commit_button).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		String xml = next.getBundleExtra("pageEditorBundle").getString("templateXML");
		assertTrue(xml, xml.startsWith("<body><div>Quarterly review</div>"));
		// Field 1 becomes the first div right after body, and field 25 is written as a checkbox
		// input.
		assertTrue(xml, xml.contains("<div><input type=\"checkbox\">Send minutes</input></div>"));
	}
}
