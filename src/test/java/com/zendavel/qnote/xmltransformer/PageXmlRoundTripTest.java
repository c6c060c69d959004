package com.zendavel.qnote.xmltransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.text.Editable;
import android.text.style.StyleSpan;

import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.editor.QNoteEditorEditItemLayout;
import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.sync.ServerClientXmlMap;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageXmlRoundTripTest {

	/**
	 * One block of each kind the editor handles: text with a bold run, a checked and an unchecked
	 * task, a two-level bullet list, a numbered item, an image and a calendar event.
	 */
	static final String PAGE = "<body>"
			+ "<div>Plain <b>bold</b> text</div>"
			+ "<div><input type=\"checkbox\" checked=\"checked\" task_id=\"t1\">Done task</input></div>"
			+ "<div><input type=\"checkbox\" task_id=\"t2\">Open task</input></div>"
			+ "<ul><li>Bullet one<ul><li>Bullet two</li></ul></li></ul>"
			+ "<ol><li>Number one</li></ol>"
			+ "<p><img src=\"/sdcard/Qnotes/1/picture/a.jpg\" width=\"90%\"/></p>"
			+ "<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"c1\"><span class=\"qn_calendar start\">2026-12-16 12:30</span>"
			+ " - <span class=\"qn_calendar end\">2026-12-16 13:30</span> - <span class=\"qn_calendar desc\">Meeting</span></div>"
			+ "</body>";

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The layout becomes the activity's content before converting. convert reports success and
	 * adds each image it meets to imgs.
	 */
	private QNoteEditorPageLayout load(String xml, ArrayList<Parameter.AttachTag> imgs) {
		QNoteEditorPageLayout layout = new QNoteEditorPageLayout(activity);
		activity.setContentView(layout);
		assertTrue(XMLToEditorViewerMachine.convert(xml, layout, imgs));
		return layout;
	}

	private static String save(QNoteEditorPageLayout layout, ArrayList<Parameter.CalendarTag> calendars) {
		// viewTraverse must run before getEditorXml, and calendar items met on the way are added
		// to calendars.
		EditorViewerToXMLMachine viewToXML = new EditorViewerToXMLMachine(layout, new ArrayList<Parameter.AttachTag>(), calendars);
		viewToXML.viewTraverse();
		return viewToXML.getEditorXml();
	}

	private static String parsed(String xml) {
		// For these flags, parse puts images in slot 0 and checkboxes in slot 1, and slot 2 stays
		// null. Each entry is written as one line, images first.
		@SuppressWarnings("unchecked")
		ArrayList<Object>[] lst = new ArrayList[3];
		lst[0] = new ArrayList<Object>();
		lst[1] = new ArrayList<Object>();
		assertTrue(XMLParsingMachine.parse(xml, lst, Parameter.XML_PARSING_TYPE_GET_CHECKBOX | Parameter.XML_PARSING_TYPE_GET_IMAGE));
		StringBuilder sb = new StringBuilder();
		for (Object o : lst[0]) {
			sb.append("img:").append(((Parameter.AttachTag) o).path).append('\n');
		}
		for (Object o : lst[1]) {
			Parameter.CheckboxTag cb = (Parameter.CheckboxTag) o;
			sb.append("cb:").append(cb.bCheck).append(':').append(cb.content).append('\n');
		}
		return sb.toString();
	}

	private String todos(String xml, int pageID) {
		ServerClientXmlMap.ParseCXmlTagToDB(xml, pageID, activity);
		Cursor cur = activity.getContentResolver().query(QNoteProvider.uriTodoList, null,
				"todo_page_id = ?", new String[] { String.valueOf(pageID) }, "todo_task_id");
		StringBuilder sb = new StringBuilder();
		while (cur.moveToNext()) {
			sb.append(cur.getString(cur.getColumnIndex("todo_task_id"))).append(':')
					.append(cur.getString(cur.getColumnIndex("todo_is_complete"))).append(':')
					.append(cur.getString(cur.getColumnIndex("todo_description"))).append('\n');
		}
		cur.close();
		return sb.toString();
	}

	@Test
	public void pageGoesIntoEditorAndBackOutReadTheSame() throws Exception {
		ArrayList<Parameter.AttachTag> imgs = new ArrayList<Parameter.AttachTag>();
		QNoteEditorPageLayout layout = load(PAGE, imgs);

		// Item i is the i-th block of PAGE. The two tasks sit at level 1, the nested bullet sits
		// one level below its parent, and the calendar line is a type-0 item told apart by
		// isCalendar.
		int[] types = { 0, 1, 1, 3, 3, 2, 4, 0 };
		int[] levels = { 0, 1, 1, 1, 2, 1, 0, 0 };
		assertEquals(types.length, layout.getChildCount());
		for (int i = 0; i < types.length; i++) {
			QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) layout.getChildAt(i);
			assertEquals("type of item " + i, types[i], item.getEditItemType());
			assertEquals("level of item " + i, levels[i], item.getLevel());
		}
		QNoteEditorEditItemLayout text = (QNoteEditorEditItemLayout) layout.getChildAt(0);
		// The bold run survives as one StyleSpan over exactly that word.
		Editable content = text.getTextContent();
		assertEquals("Plain bold text", content.toString());
		StyleSpan[] bold = content.getSpans(0, content.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals("bold", content.subSequence(content.getSpanStart(bold[0]), content.getSpanEnd(bold[0])).toString());
		QNoteEditorEditItemLayout done = (QNoteEditorEditItemLayout) layout.getChildAt(1);
		assertTrue(done.getChecked());
		assertEquals("t1", done.getTaskID());
		assertFalse(((QNoteEditorEditItemLayout) layout.getChildAt(2)).getChecked());
		QNoteEditorEditItemLayout calendar = (QNoteEditorEditItemLayout) layout.getChildAt(7);
		assertTrue(calendar.isCalendar());
		assertEquals("c1", calendar.getCalendarID());
		// load collected the page's single image.
		assertEquals(1, imgs.size());

		ArrayList<Parameter.CalendarTag> calendars = new ArrayList<Parameter.CalendarTag>();
		String xml = save(layout, calendars);

		// The saved XML need not match PAGE character for character, but it must give the same
		// image and tasks, in the same order and states.
		assertEquals(parsed(PAGE), parsed(xml));
		assertEquals("img:/sdcard/Qnotes/1/picture/a.jpg\ncb:true:Done task\ncb:false:Open task\n", parsed(xml));
		assertEquals(todos(PAGE, 1), todos(xml, 2));
		assertEquals("t1:1:Done task\nt2:0:Open task\n", todos(xml, 2));

		// save found the one calendar event. Its start and end are read in the device's default
		// time zone, matching the parse here.
		assertEquals(1, calendars.size());
		Parameter.CalendarTag tag = calendars.get(0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals("c1", tag.calID);
		assertEquals(sdf.parse("2026-12-16 12:30").getTime(), tag.startTime);
		assertEquals(sdf.parse("2026-12-16 13:30").getTime(), tag.endTime);
		assertEquals("Meeting", tag.event);
		assertFalse(tag.allDay);
		assertTrue(XMLValidCheckMachine.check(xml));

		// a second pass through the editor writes the same page again
		assertEquals(xml, save(load(xml, new ArrayList<Parameter.AttachTag>()), new ArrayList<Parameter.CalendarTag>()));
	}

	/** Two calendar items edited into plain text come back as two paragraphs. */
	@Test
	public void calendarItemsNoLongerDatesStayTheirOwnParagraphs() {
		String cal = "<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"%s\"><span class=\"qn_calendar start\">2026-12-16 12:30</span>"
				+ " - <span class=\"qn_calendar end\">2026-12-16 13:30</span> - <span class=\"qn_calendar desc\">Meeting</span></div>";
		QNoteEditorPageLayout layout = load("<body>" + String.format(cal, "c1") + String.format(cal, "c2") + "</body>", new ArrayList<Parameter.AttachTag>());
		((QNoteEditorEditItemLayout) layout.getChildAt(0)).getEditText().setText("Call Ann");
		((QNoteEditorEditItemLayout) layout.getChildAt(1)).getEditText().setText("Call Bob");
		// Reloading the saved page must give two items, with the second keeping its own edited
		// text rather than being merged into the first.
		QNoteEditorPageLayout again = load(save(layout, new ArrayList<Parameter.CalendarTag>()), new ArrayList<Parameter.AttachTag>());
		assertEquals(2, again.getChildCount());
		assertEquals("Call Bob", ((QNoteEditorEditItemLayout) again.getChildAt(1)).getTextContent().toString());
	}

	/** The editor writes no links, so a page with one stays with the web editor. */
	@Test
	public void pagesWithALinkAreRefused() {
		assertFalse(XMLValidCheckMachine.check("<body><div>See <a href=\"http://example.com/\">the map</a></div></body>"));
	}

	@Test
	public void pagesTheEditorCannotRebuildAreRefused() {
		// The full sample page passes, while a page with an embedded frame or a bold tag left open
		// inside its block fails.
		assertTrue(XMLValidCheckMachine.check(PAGE));
		assertFalse(XMLValidCheckMachine.check("<body><p><iframe src=\"http://www.youtube.com/embed/x\" width=\"320\" height=\"240\"> </iframe></p></body>"));
		assertFalse(XMLValidCheckMachine.check("<body><div>open<b>bold</div></body>"));
	}
}
