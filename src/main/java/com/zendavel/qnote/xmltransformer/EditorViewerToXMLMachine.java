/*
 * Serializes the editor page's items, top to bottom, into a body string. viewTraverse rebuilds
 * that string from scratch and getEditorXml returns it, so viewTraverse must run first. Bullet and
 * numbered items are nested into ol/ul and li through listStack, which is closed at every non-list
 * item and at the end so the markup stays balanced. Other items become div or p blocks, with their
 * indent levels written as padding-left. Calendar items are parsed from their text and given a
 * calendar id if they have none.
 */
package com.zendavel.qnote.xmltransformer;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.zendavel.qnote.R;
import com.zendavel.qnote.editor.QNoteEditorEditItemLayout;
import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.editor.QNoteEditorUtility;
import com.zendavel.qnote.utility.Parameter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes the editor's items back as page markup, the inverse of XMLLayoutConveter. Every calendar
 * item found is also added to calendarList.
 */
public class EditorViewerToXMLMachine {
	/**
	 * Matches an all-day entry: a date, then a dash with optional spaces around it, then the rest.
	 * DOTALL lets the description span newlines, so "<date> - Trip" gives group 2 "Trip".
	 */
	private static final Pattern ALL_DAY = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s*-\\s*(.*)$", Pattern.DOTALL);

	private QNoteEditorPageLayout editorPageLayout;
	private ArrayList<Parameter.AttachTag> pathArray;
	private ArrayList<Parameter.CalendarTag> calendarList;
	private StringBuilder xml = new StringBuilder();
	/** Open lists, innermost last: {item type, 1 while its li is open}. */
	private ArrayList<int[]> listStack = new ArrayList<int[]>();

	public EditorViewerToXMLMachine(QNoteEditorPageLayout editorPageLayout, ArrayList<Parameter.AttachTag> pathArray, ArrayList<Parameter.CalendarTag> calendarList) {
		this.editorPageLayout = editorPageLayout;
		this.pathArray = pathArray;
		this.calendarList = calendarList;
	}

	public void viewTraverse() {
		// Clearing the buffer and the list stack lets the same machine run again without leftovers
		// from an earlier run.
		xml.setLength(0);
		listStack.clear();
		xml.append("<body>");
		for (int i = 0; i < editorPageLayout.getChildCount(); i++) {
			QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) editorPageLayout.getChildAt(i);
			int type = item.getEditItemType();
			// List items skip closeLists(0), so consecutive list items share their ol/ul; the
			// continue keeps them out of the block branches below.
			if (type == QNoteEditorUtility.editItemType.numBulletEditText || type == QNoteEditorUtility.editItemType.bulletEditText) {
				openListItem(type, item.getLevel());
				writeContent(item);
				continue;
			}
			closeLists(0);
			if (type == QNoteEditorUtility.editItemType.imageEditText) {
				writeImage(item);
			} else if (type == QNoteEditorUtility.editItemType.checkboxEditText) {
				// A checkbox's padding is one level lower than its item level, because
				// XMLLayoutConveter adds one level to an input read outside a list. For example,
				// level 2 is written as 30px.
				xml.append("<div").append(padding(item.getLevel() - 1)).append("><input type=\"checkbox\"");
				if (item.getChecked()) {
					xml.append(" checked=\"checked\"");
				}
				if (item.getTaskID() != null) {
					xml.append(" task_id=\"").append(escape(item.getTaskID())).append("\"");
				}
				xml.append(">");
				writeContent(item);
				xml.append("</input></div>");
			} else if (item.isCalendar()) {
				writeCalendar(item, padding(item.getLevel()));
			} else {
				xml.append("<div").append(padding(item.getLevel())).append(">");
				// An empty paragraph is written as a div holding only br; the reader drops that
				// trailing newline, so the paragraph comes back empty.
				if (item.getTextLength() == 0) {
					xml.append("<br/>");
				} else {
					writeContent(item);
				}
				xml.append("</div>");
			}
		}
		closeLists(0);
		xml.append("</body>");
	}

	public String getEditorXml() {
		return xml.toString();
	}

	/**
	 * For example, level 2 gives padding-left: 60px, and level 0 or below gives no attribute at
	 * all.
	 */
	private static String padding(int level) {
		return level > 0 ? " style=\"padding-left: " + (level * XMLLayoutConveter.LEVEL_PADDING) + "px;\"" : "";
	}

	/**
	 * Nests the lists so that the li of a deeper item sits inside the li above it.
	 */
	private void openListItem(int type, int level) {
		// Levels below 1 count as 1, so every list item sits inside at least one list.
		level = Math.max(1, level);
		// Pops any lists deeper than this item. If the list at this depth holds a different item
		// type, it is closed too so that one of the right kind opens; otherwise only its open li
		// is closed and the new item becomes a sibling.
		closeLists(level);
		if (listStack.size() == level && listStack.get(level - 1)[0] != type) {
			closeLists(level - 1);
		}
		if (listStack.size() == level) {
			closeLi(listStack.get(level - 1));
		}
		// Opens as many lists of this item's type as needed to reach its level. A level-3 bullet
		// after a level-1 item opens two ul, and the outer li stays open around them.
		while (listStack.size() < level) {
			xml.append(type == QNoteEditorUtility.editItemType.numBulletEditText ? "<ol>" : "<ul>");
			listStack.add(new int[] { type, 0 });
		}
		xml.append("<li>");
		// Marks the li as open so that closeLi or closeLists writes its </li> later.
		listStack.get(level - 1)[1] = 1;
	}

	/**
	 * Writes </li> only while one is open and then clears the flag, so a second call writes
	 * nothing.
	 */
	private void closeLi(int[] list) {
		if (list[1] == 1) {
			xml.append("</li>");
			list[1] = 0;
		}
	}

	/**
	 * Closes lists from the innermost outward, each after its open li, until depth lists remain;
	 * depth 0 closes them all.
	 */
	private void closeLists(int depth) {
		while (listStack.size() > depth) {
			int[] list = listStack.remove(listStack.size() - 1);
			closeLi(list);
			xml.append(list[0] == 2 ? "</ol>" : "</ul>");
		}
	}

	/**
	 * List and checkbox items hold either a calendar div or their styled text.
	 */
	private void writeContent(QNoteEditorEditItemLayout item) {
		if (item.isCalendar()) {
			writeCalendar(item, null);
		} else {
			writeText(item.getTextContent());
		}
	}

	private void writeImage(QNoteEditorEditItemLayout item) {
		// img_attribute holds the attributes XMLLayoutConveter read; each pair with both a name
		// and a value is written back escaped, in the order it was read.
		@SuppressWarnings("unchecked")
		ArrayList<AttributePair> list = (ArrayList<AttributePair>) item.getTag(R.string.img_attribute);
		xml.append("<p><img");
		boolean bSrc = false;
		if (list != null) {
			for (AttributePair attr : list) {
				if (attr.name != null && attr.value != null) {
					bSrc |= attr.name.equals("src");
					xml.append(" ").append(attr.name).append("=\"").append(escape(attr.value)).append("\"");
				}
			}
		}
		// img_url is used as src only when the stored attributes had no src.
		if (!bSrc && item.getTag(R.string.img_url) != null) {
			xml.append(" src=\"").append(escape((String) item.getTag(R.string.img_url))).append("\"");
		}
		xml.append("/></p>");
	}

	/**
	 * The item's text is "start - end - desc", or "yyyy-MM-dd - desc" for an all-day event. Text
	 * that is neither is written as a plain paragraph.
	 */
	private void writeCalendar(QNoteEditorEditItemLayout item, String style) {
		// Trimming matters because the all-day pattern is anchored and would fail on leading
		// spaces.
		String text = item.getTextContent().toString().trim();
		Parameter.CalendarTag tag = new Parameter.CalendarTag();
		String start;
		String end = null;
		Matcher m = ALL_DAY.matcher(text);
		try {
			if (m.matches()) {
				start = m.group(1);
				tag.allDay = true;
				// The date is parsed in the default time zone, so an all-day event starts and ends
				// at that date's local midnight.
				tag.startTime = new SimpleDateFormat("yyyy-MM-dd").parse(start).getTime();
				tag.endTime = tag.startTime;
				tag.event = m.group(2).trim();
			} else {
				// Invalid CalendarParsing results are thrown as ParseException so that they reach
				// the fallback below.
				CalendarParsing parsing = new CalendarParsing(text);
				if (!parsing.isValid()) {
					throw new ParseException(text, 0);
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				tag.startTime = parsing.getStartTime();
				tag.endTime = parsing.getEndTime();
				tag.event = parsing.getEvent();
				start = sdf.format(tag.startTime);
				end = sdf.format(tag.endTime);
			}
		} catch (ParseException | RuntimeException e) {
			// On any parse failure the text is written as ordinary content and no calendar entry
			// is recorded. Top-level callers pass a style string and get a div around it; list and
			// checkbox callers pass null and get bare text.
			xml.append(style != null ? "<div" + style + ">" : "");
			writeText(item.getTextContent());
			xml.append(style != null ? "</div>" : "");
			return;
		}
		// An id, once given, is kept, so repeated saves write the same id; a new item gets a
		// random UUID that is stored back on the item.
		if (item.getCalendarID() == null) {
			item.setCalendarID(UUID.randomUUID().toString());
		}
		tag.calID = item.getCalendarID();
		calendarList.add(tag);

		xml.append("<div qn_calendar=\"event\" class=\"qn_calendar\" calendar_id=\"").append(escape(tag.calID)).append("\"").append(style == null ? "" : style).append(">");
		xml.append("<span class=\"qn_calendar start\">").append(start).append("</span> - ");
		// All-day events have no end span, and XMLLayoutConveter reads a missing end back as the
		// two-part form.
		if (end != null) {
			xml.append("<span class=\"qn_calendar end\">").append(end).append("</span> - ");
		}
		xml.append("<span class=\"qn_calendar desc\">").append(escape(tag.event)).append("</span></div>");
	}

	/**
	 * Writes text with b, i and u around each run that carries a bold, italic or underline span;
	 * newlines become br.
	 */
	private void writeText(Editable text) {
		int len = text.length();
		int i = 0;
		while (i < len) {
			// Text is walked in runs between span transitions, and each run is extended over
			// following runs with the same b/i/u flags. So bold "ab" split by an unrelated
			// CharacterStyle still yields a single b pair.
			int next = text.nextSpanTransition(i, len, CharacterStyle.class);
			int flags = styleFlags(text, i, next);
			// merge following runs with the same styles
			while (next < len) {
				int after = text.nextSpanTransition(next, len, CharacterStyle.class);
				if (styleFlags(text, next, after) != flags) {
					break;
				}
				next = after;
			}
			// Tags open in b, i, u order and close in reverse so they nest. Escaping happens
			// before newlines become br, so the br tags are not themselves escaped.
			if ((flags & 1) != 0) xml.append("<b>");
			if ((flags & 2) != 0) xml.append("<i>");
			if ((flags & 4) != 0) xml.append("<u>");
			xml.append(escape(text.subSequence(i, next).toString()).replace("\n", "<br/>"));
			if ((flags & 4) != 0) xml.append("</u>");
			if ((flags & 2) != 0) xml.append("</i>");
			if ((flags & 1) != 0) xml.append("</b>");
			i = next;
		}
	}

	/**
	 * Builds a bitmask for the range: 1 for bold, 2 for italic, 4 for underline; a bold-italic
	 * StyleSpan sets both 1 and 2. Composing spans from the input method are skipped, as are spans
	 * that only touch the range at an edge.
	 */
	private static int styleFlags(Spanned text, int start, int end) {
		int flags = 0;
		for (CharacterStyle span : text.getSpans(start, end, CharacterStyle.class)) {
			if ((text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0
					|| text.getSpanStart(span) >= end || text.getSpanEnd(span) <= start) {
				continue;
			}
			if (span instanceof StyleSpan) {
				int style = ((StyleSpan) span).getStyle();
				if ((style & Typeface.BOLD) != 0) flags |= 1;
				if ((style & Typeface.ITALIC) != 0) flags |= 2;
			} else if (span instanceof UnderlineSpan) {
				flags |= 4;
			}
		}
		return flags;
	}

	/**
	 * The ampersand is replaced first so the entities added after it are not escaped a second
	 * time.
	 */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
