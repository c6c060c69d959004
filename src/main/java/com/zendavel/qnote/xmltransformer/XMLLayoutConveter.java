/*
 * Parses page markup with SAX and appends one editor item per block to the layout as its element
 * closes. startElement, characters and endElement share state: pending gathers the text, type,
 * level and checkbox or calendar data of the item being built. listStack, liDepth and inputDepth
 * track nesting, styleStack records where b/i/u runs begin, and bCalendar sends text into
 * calendarItem instead. flush turns pending into an inflated item and clears it, so each block,
 * li, list boundary or image ends the item before it.
 */
package com.zendavel.qnote.xmltransformer;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;

import com.zendavel.qnote.R;
import com.zendavel.qnote.editor.QNoteEditorEditItemLayout;
import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.utility.Parameter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that rebuilds page markup as editor items in qnLayout: paragraphs, checkbox items,
 * bullet and numbered items with their levels, images, calendar items and b/i/u spans. Every
 * image src is also added to imgList as an AttachTag of type 1.
 */
public class XMLLayoutConveter extends DefaultHandler {
	/** One indent level of a paragraph or checkbox is written as 30px of padding-left. */
	static final int LEVEL_PADDING = 30;
	/**
	 * Captures the pixel count in padding-left; padding-left: 60px gives 60, which paddingLevel
	 * turns into level 2.
	 */
	private static final Pattern PADDING = Pattern.compile("padding-left\\s*:\\s*(\\d+)");

	private String mSource;
	private XMLReader mReader;
	private QNoteEditorPageLayout mLayout;
	private ArrayList<Parameter.AttachTag> mImgList;
	private LayoutInflater mInflater;

	/**
	 * Every element pushes a TagItem here and endElement pops one, so topItem in endElement is the
	 * element being closed.
	 */
	private TagStack stack = new TagStack();
	/**
	 * Open span elements; characters reads the top one's type to learn which calendar part the
	 * text fills.
	 */
	private SpanStack spanStack = new SpanStack();
	/** Open ol/ul elements, innermost last, holding the item type (2 numbered, 3 bullet). */
	private ArrayList<Integer> listStack = new ArrayList<Integer>();
	/** Open b/i/u elements as {style, start offset}. */
	private ArrayList<int[]> styleStack = new ArrayList<int[]>();
	/**
	 * While li or input depth is above 0, a nested div or p neither starts nor ends an item of its
	 * own.
	 */
	private int liDepth = 0;
	private int inputDepth = 0;
	/**
	 * True from the start of a qn_calendar div to its end; text then fills calendarItem, and br is
	 * ignored.
	 */
	private boolean bCalendar = false;
	/**
	 * Set once the calendar icon has been skipped, so only the first such image in an event is
	 * dropped.
	 */
	private boolean bAddCalendarImg = false;
	private CalendarItem calendarItem = null;
	private Pending pending = null;

	/** The item being gathered until its block closes. */
	private static class Pending {
		int type = 0;
		int level = 0;
		boolean checked = false;
		String taskID = null;
		boolean isCalendar = false;
		String calendarID = null;
		SpannableStringBuilder text = new SpannableStringBuilder();
	}

	public XMLLayoutConveter(String source, XMLReader reader, QNoteEditorPageLayout qnLayout, ArrayList<Parameter.AttachTag> imgList) {
		mSource = source;
		mReader = reader;
		mLayout = qnLayout;
		mImgList = imgList;
		mInflater = LayoutInflater.from(qnLayout.getContext());
	}

	/**
	 * Malformed markup returns false; items built before the failure stay in the layout.
	 */
	public boolean convert() {
		boolean bResult = false;
		mReader.setContentHandler(this);
		try {
			mReader.parse(new InputSource(new StringReader(mSource)));
			// The final flush adds an item that no closing element flushed, such as trailing text
			// after the last block.
			flush();
			bResult = true;
		} catch (IOException e) {
		} catch (SAXException e) {
		}
		return bResult;
	}

	/**
	 * A reader without namespace processing may report an empty localName, so the qualified name
	 * serves as the fallback.
	 */
	static String tagName(String localName, String qName) {
		return (localName != null && localName.length() > 0) ? localName : qName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String tag = tagName(localName, qName).toLowerCase();
		TagItem tagItem = new TagItem();

		// div, p and headings are all plain blocks; one with qn_calendar="event" becomes a
		// calendar block and starts a fresh CalendarItem.
		if (tag.equals("div") || tag.equals("p") || tag.matches("h[1-6]")) {
			tagItem.tag = Parameter.P_TAG;
			boolean isCal = "event".equals(attributes.getValue("qn_calendar"));
			if (isCal) {
				tagItem.tag = Parameter.CALENDAR_TAG;
				tagItem.isCalendar = true;
				tagItem.calendarID = attributes.getValue("calendar_id");
				bCalendar = true;
				calendarItem = new CalendarItem();
			}
			// At top level, a block flushes any pending item that already has text and reuses an
			// empty one, taking its level from padding-left; padding-left: 90px gives level 3.
			// Inside an li or input, the block only makes sure an item exists and keeps its type
			// and level.
			if (liDepth == 0 && inputDepth == 0) {
				if (pending != null && pending.text.length() > 0) {
					flush();
				}
				if (pending == null) {
					pending = new Pending();
				}
				pending.level = paddingLevel(attributes.getValue("style"));
			} else if (pending == null) {
				pending = newPendingInList();
			}
			if (isCal) {
				pending.isCalendar = true;
				pending.calendarID = tagItem.calendarID;
			}
		} else if (tag.equals("ol") || tag.equals("ul")) {
			tagItem.tag = tag.equals("ol") ? Parameter.NUMBER_ITEM_EDITOR : Parameter.POINT_ITEM_EDITOR;
			// A list start flushes the item before it if that item has text or a type, and
			// discards an empty untyped one so no blank paragraph appears.
			if (pending != null && (pending.text.length() > 0 || pending.type != 0)) {
				flush();
			}
			pending = null;
			listStack.add(tagItem.tag);
		} else if (tag.equals("li")) {
			tagItem.tag = Parameter.LI_TAG;
			// Each li ends whatever was pending and starts an item of the innermost list's type,
			// at a level equal to the number of open lists.
			flush();
			liDepth++;
			pending = newPendingInList();
			if (!listStack.isEmpty()) {
				pending.type = listStack.get(listStack.size() - 1);
			}
		} else if (tag.equals("input")) {
			tagItem.tag = Parameter.CHECKBOX_EDITOR;
			inputDepth++;
			// Only checkbox inputs change the item; checked counts as true unless its value is
			// "false" in any case.
			if ("checkbox".equals(attributes.getValue("type"))) {
				String checked = attributes.getValue("checked");
				tagItem.checked = checked != null && !checked.equalsIgnoreCase("false");
				tagItem.taskID = attributes.getValue("task_id");
				if (pending != null && pending.text.length() > 0) {
					flush();
				}
				if (pending == null) {
					pending = newPendingInList();
				}
				// An input outside a list, whose type is still 0, gets one level more than its
				// block's padding; inside an li the item keeps the li's level and becomes a
				// checkbox.
				if (pending.type == 0) {
					pending.level = pending.level + 1;
				}
				pending.type = Parameter.CHECKBOX_EDITOR;
				pending.checked = tagItem.checked;
				pending.taskID = tagItem.taskID;
			}
		} else if (tag.equals("br")) {
			// Inside a calendar block br is dropped; elsewhere it becomes a newline in the item's
			// text.
			if (!bCalendar) {
				if (pending == null) {
					pending = newPendingInList();
				}
				pending.text.append('\n');
			}
		} else if (tag.equals("img") || tag.equals("image")) {
			tagItem.tag = Parameter.IMAGE_TAG;
			String src = attributes.getValue("src");
			// The first calendar icon inside an event belongs to the event's display and is not
			// added as an image item.
			if (bCalendar && !bAddCalendarImg && "file:///android_asset/qn_calendar.png".equals(src)) {
				bAddCalendarImg = true;
			} else if (src != null) {
				addImage(src, attributes);
			}
		} else if (tag.equals("b") || tag.equals("strong")) {
			pushStyle(Typeface.BOLD);
		} else if (tag.equals("i") || tag.equals("em")) {
			pushStyle(Typeface.ITALIC);
		} else if (tag.equals("u") || tag.equals("ins")) {
			// -1 marks underline; popStyle turns it into an UnderlineSpan and any other value into
			// a style span.
			pushStyle(-1);
		} else if (tag.equals("span")) {
			SpanItem spanItem = new SpanItem();
			spanItem.type = Parameter.SPAN_TYPE_DEFAULT;
			String cls = attributes.getValue("class");
			// Span classes matter only inside a calendar block, where they tell characters which
			// part of the event the text fills. Every span is pushed, so each pop in endElement
			// stays matched.
			if (bCalendar && cls != null) {
				if (cls.equalsIgnoreCase("qn_calendar start")) {
					spanItem.type = Parameter.SPAN_TYPE_CALENDAR_START;
				} else if (cls.equalsIgnoreCase("qn_calendar end")) {
					spanItem.type = Parameter.SPAN_TYPE_CALENDAR_END;
				} else if (cls.equalsIgnoreCase("qn_calendar desc")) {
					spanItem.type = Parameter.SPAN_TYPE_CALENDAR_DESC;
				}
			}
			spanStack.push(spanItem);
		}
		stack.push(tagItem);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String tag = tagName(localName, qName).toLowerCase();
		TagItem tagItem = stack.topItem;

		// Closing a calendar element writes its parts into the item as one line, "start - end -
		// desc", and leaves calendar mode.
		if (tagItem != null && tagItem.tag == Parameter.CALENDAR_TAG) {
			if (pending == null) {
				pending = newPendingInList();
				pending.isCalendar = true;
				pending.calendarID = tagItem.calendarID;
			}
			pending.text.append(calendarText(calendarItem));
			bCalendar = false;
			bAddCalendarImg = false;
			calendarItem = null;
		}

		// A top-level block flushes on close even when it is empty, so an empty div becomes an
		// empty paragraph item.
		if (tag.equals("div") || tag.equals("p") || tag.matches("h[1-6]")) {
			if (liDepth == 0 && inputDepth == 0 && pending != null) {
				flush();
			}
		} else if (tag.equals("ol") || tag.equals("ul")) {
			// Closing a list flushes a non-empty item and then pops the list, so later li items
			// take the outer list's type.
			if (pending != null && (pending.text.length() > 0 || pending.type != 0)) {
				flush();
			}
			pending = null;
			if (!listStack.isEmpty()) {
				listStack.remove(listStack.size() - 1);
			}
		} else if (tag.equals("li")) {
			// After this flush, text before the next li starts a new plain item at the list's
			// level.
			flush();
			liDepth--;
		} else if (tag.equals("input")) {
			inputDepth--;
		} else if (tag.equals("b") || tag.equals("strong") || tag.equals("i") || tag.equals("em")
				|| tag.equals("u") || tag.equals("ins")) {
			popStyle();
		} else if (tag.equals("span")) {
			spanStack.pop();
		}
		stack.pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split text into several calls, so each part is appended; text outside the three
		// calendar spans is dropped.
		if (bCalendar) {
			int type = spanStack.topItem != null ? spanStack.topItem.type : -1;
			String s = new String(ch, start, length);
			if (type == Parameter.SPAN_TYPE_CALENDAR_START) {
				calendarItem.startText = (calendarItem.startText == null ? "" : calendarItem.startText) + s;
			} else if (type == Parameter.SPAN_TYPE_CALENDAR_END) {
				calendarItem.endText = (calendarItem.endText == null ? "" : calendarItem.endText) + s;
			} else if (type == Parameter.SPAN_TYPE_CALENDAR_DESC) {
				calendarItem.desctext = (calendarItem.desctext == null ? "" : calendarItem.desctext) + s;
			}
			return;
		}
		// Whitespace-only text with no item open, such as indentation between elements, is skipped
		// instead of creating an empty item.
		if (pending == null) {
			if (new String(ch, start, length).trim().length() == 0) {
				return;
			}
			pending = newPendingInList();
		}
		// collapse runs of spaces and newlines as XMLParser does
		SpannableStringBuilder text = pending.text;
		// Each run of spaces, tabs or newlines becomes one space, and none is added at the start
		// or right after a br newline; "a \n  b" gives "a b".
		for (int i = 0; i < length; i++) {
			char c = ch[start + i];
			if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
				char cLast = text.length() == 0 ? '\n' : text.charAt(text.length() - 1);
				if (cLast != ' ' && cLast != '\n') {
					text.append(' ');
				}
			} else {
				text.append(c);
			}
		}
	}

	/**
	 * A new item inside an open li or list continues at the list's level as plain text.
	 */
	private Pending newPendingInList() {
		Pending p = new Pending();
		p.level = listStack.size();
		return p;
	}

	/**
	 * Integer division drops remainders, so 45px gives level 1, and no padding gives 0.
	 */
	private static int paddingLevel(String style) {
		if (style != null) {
			Matcher m = PADDING.matcher(style);
			if (m.find()) {
				return Integer.parseInt(m.group(1)) / LEVEL_PADDING;
			}
		}
		return 0;
	}

	/**
	 * A blank or missing end gives the two-part form, which EditorViewerToXMLMachine reads as
	 * all-day.
	 */
	private static String calendarText(CalendarItem item) {
		String start = item.startText == null ? "" : item.startText.trim();
		String desc = item.desctext == null ? "" : item.desctext.trim();
		if (item.endText == null || item.endText.trim().length() == 0) {
			return start + " - " + desc;
		}
		return start + " - " + item.endText.trim() + " - " + desc;
	}

	private void pushStyle(int style) {
		// With no item open, the offset is 0, which fits the item that characters creates next
		// since its text starts empty.
		int offset = pending == null ? 0 : pending.text.length();
		styleStack.add(new int[] { style, offset });
	}

	private void popStyle() {
		if (styleStack.isEmpty()) {
			return;
		}
		int[] st = styleStack.remove(styleStack.size() - 1);
		if (pending == null) {
			return;
		}
		// The span covers the text added since the matching open tag, with the start clamped in
		// case the item changed in between; an empty range, as from an empty b element, adds no
		// span.
		int begin = Math.min(st[1], pending.text.length());
		int end = pending.text.length();
		if (begin < end) {
			Object span = st[0] == -1 ? new UnderlineSpan() : new QNoteEditorEditItemLayout.ChineseStyleSpan(st[0]);
			pending.text.setSpan(span, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private void addImage(String src, Attributes attributes) {
		// An image always stands as its own item: a non-empty pending item is flushed first and an
		// empty one is dropped.
		if (pending != null && (pending.text.length() > 0 || pending.type != 0)) {
			flush();
		}
		pending = null;

		ArrayList<AttributePair> list = new ArrayList<AttributePair>();
		// All attributes, src included, are kept on the item so EditorViewerToXMLMachine can write
		// them back.
		for (int i = 0; i < attributes.getLength(); i++) {
			AttributePair attr = new AttributePair();
			attr.name = tagName(attributes.getLocalName(i), attributes.getQName(i));
			attr.value = attributes.getValue(i);
			list.add(attr);
		}
		QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) mInflater.inflate(R.layout.edit_item_img, null);
		item.setTag(R.string.img_attribute, list);
		item.setTag(R.string.img_url, src);
		item.itemInit();
		mLayout.handleAddedItem(item, mLayout.getChildCount(), -1);

		if (mImgList != null) {
			Parameter.AttachTag at = new Parameter.AttachTag();
			at.path = src;
			at.type = Parameter.ATTACH_TYPE_IMG;
			at.bAttached = false;
			mImgList.add(at);
		}
	}

	/**
	 * Adds the pending item, if any, at the end of the layout.
	 */
	private void flush() {
		// pending is cleared before the item is built, so the next element always starts a fresh
		// item.
		Pending p = pending;
		pending = null;
		if (p == null) {
			return;
		}
		int layoutId;
		switch (p.type) {
		case Parameter.CHECKBOX_EDITOR:
			layoutId = R.layout.edit_item_checkbox;
			break;
		case Parameter.NUMBER_ITEM_EDITOR:
			layoutId = R.layout.edit_item_numbullet;
			break;
		case Parameter.POINT_ITEM_EDITOR:
			layoutId = R.layout.edit_item_bullet;
			break;
		default:
			layoutId = R.layout.edit_item_edittext;
			break;
		}
		SpannableStringBuilder text = p.text;
		// One trailing newline, as from a final br, is removed; "a\n" becomes "a", and a lone br
		// gives an empty item.
		if (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text.delete(text.length() - 1, text.length());
		}
		QNoteEditorEditItemLayout item = (QNoteEditorEditItemLayout) mInflater.inflate(layoutId, null);
		item.itemInit();
		item.setTextContent(text);
		item.setLevel(p.level);
		if (p.isCalendar) {
			item.setCalendarEditText(true);
			item.setCalendarID(p.calendarID);
		}
		if (p.type == Parameter.CHECKBOX_EDITOR) {
			item.setChecked(p.checked);
			item.setTaskID(p.taskID);
		}
		// Items are always appended after the last child, so the layout's order follows document
		// order.
		mLayout.handleAddedItem(item, mLayout.getChildCount(), -1);
	}
}
