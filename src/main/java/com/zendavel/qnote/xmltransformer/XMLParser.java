/*
 * Walks note XML with SAX and collects checkboxes and images into lists the caller owns. Every
 * element start and end goes through handleStartTag and handleEndTag, which each push or pop one
 * TagItem and empty the text buffer unless an input is open. characters() fills that buffer with
 * whitespace runs collapsed. Bits of parsingType choose which lists are filled, and calendar event
 * paragraphs hide their first calendar icon image.
 */
package com.zendavel.qnote.xmltransformer;

import android.text.SpannableStringBuilder;

import com.zendavel.qnote.utility.Parameter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class XMLParser implements ContentHandler {
	/**
	 * Taken from the caller's array by XMLParsingMachine's index constants; entries are only ever
	 * appended here.
	 */
	private ArrayList<Object> imgList;
	private ArrayList<Object> checkboxList;
	private ArrayList<Object> calendarList;
	private XMLReader mReader;
	private String mSource;
	private SpannableStringBuilder mSpannableStringBuilder;
	private TagStack stack;
	private int parsingType = -1;
	/**
	 * While true, tag boundaries keep the text buffer so an input's content can build up.
	 */
	private boolean bReserveText = false;
	/**
	 * Set inside a qn_calendar="event" paragraph; bAddCalendarImg then records that its calendar
	 * icon was already skipped.
	 */
	private boolean bCalendar = false;
	private boolean bAddCalendarImg = false;
	
	
	public XMLParser(String source, XMLReader parser, ArrayList<Object>[] lst, int type) {		
		mSource = source;
		mReader = parser;
		imgList = lst[XMLParsingMachine.IMGLIST_IDX];	
		checkboxList = lst[XMLParsingMachine.CHECKBOXLIST_IDX];
		calendarList = lst[XMLParsingMachine.CALENDARLIST_IDX];
		mSpannableStringBuilder = new SpannableStringBuilder();
		stack = new TagStack();
		parsingType = type;
	}
	
	/**
	 * True only when the reader finishes without IOException or SAXException; after a failure the
	 * lists keep what was added before it.
	 */
	public boolean parser() {
		boolean bResult = false;
		mReader.setContentHandler(this);
		try {
			mReader.parse(new InputSource(new StringReader(mSource)));
			bResult = true;
		} catch (IOException e) {
		} catch (SAXException e) {
		}
		return bResult;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		handleStartTag(XMLLayoutConveter.tagName(localName, qName), attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		handleEndTag(XMLLayoutConveter.tagName(localName, qName));
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		// Append the data to mSpannableStringBuilder, collapsing runs of spaces and newlines
		StringBuilder temp = new StringBuilder();
		char cLast;
		for(int i=0; i<length; i++){
			char curChar = ch[start+i];
			// Example with an empty buffer and "  a  b\n": both leading spaces see cLast '\n' and
			// are dropped, then "a", one space, "b" and the newline as one space give "a b ".
			// cLast falls back to the buffer's end, so a run split across characters() calls still
			// collapses. Tabs and carriage returns are kept.
			if((curChar == ' ') || (curChar == '\n')){
				if(temp.length() == 0){
					if(mSpannableStringBuilder.length() == 0){
						cLast = '\n';
					}else{
						cLast = mSpannableStringBuilder.charAt(mSpannableStringBuilder.length()-1);
					}
				}else{
					cLast = temp.charAt(temp.length()-1);
				}	
				
				if((cLast != ' ') && (cLast != '\n')){
					temp.append(' ');
				}
			}else{
				temp.append(curChar);
			}
		}
		mSpannableStringBuilder.append(temp);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	private void handleStartTag(String tag, Attributes attributes) {
		
		
		TagItem tagItem = new TagItem();
		
		if( tag.equalsIgnoreCase("div") ||
				tag.equalsIgnoreCase("p") ||
				tag.equalsIgnoreCase("h1") ||
				tag.equalsIgnoreCase("h2") ||
				tag.equalsIgnoreCase("h3") ||
				tag.equalsIgnoreCase("h4") ||
				tag.equalsIgnoreCase("h5") ||
				tag.equalsIgnoreCase("h6") )
		{//paragraphs
			
			// Only the value "event" counts; tag 6 lets handleEndTag drop the calendar flags when
			// this element closes.
			if(attributes.getValue("qn_calendar") != null){
				
				if( attributes.getValue("qn_calendar").equals("event")){
					bCalendar = true;
					tagItem.tag = 6;
				}				
			}
			
		} else if (tag.equalsIgnoreCase("input")){
			
			// Needs the flag bit and a list. Any input element adds an entry, but bCheck is set,
			// from whether a checked attribute exists, only for type checkbox.
			if((parsingType & Parameter.XML_PARSING_TYPE_GET_CHECKBOX) > 0){
				
				if(checkboxList != null){
					
					Parameter.CheckboxTag cb = new Parameter.CheckboxTag();
					if("checkbox".equals(attributes.getValue("type")))
					{
						if (attributes.getValue("checked") != null) 
							cb.bCheck = true;
						else
							cb.bCheck = false;
					}
					checkboxList.add(cb);
					// Set before the clear below, so text gathered since the previous tag stays
					// and becomes part of this input's content.
					bReserveText = true;
				}
				
			}
		
		} else if (tag.equalsIgnoreCase("ol") ||
				tag.equalsIgnoreCase("ul") ||
				tag.equalsIgnoreCase("li")) 
		{//bids

		} else if (tag.equalsIgnoreCase("br")) 
		{//break
		} else if (tag.equalsIgnoreCase("img") ||
				   tag.equalsIgnoreCase("image")) // Image 
		{
			if((parsingType & Parameter.XML_PARSING_TYPE_GET_IMAGE) > 0){
				if (imgList != null) {
					if (attributes.getValue("src") != null) {
						// In a calendar event paragraph only the first image whose src is the
						// bundled calendar icon is skipped; every other image becomes an
						// unattached image entry.
						if(bCalendar && !bAddCalendarImg && attributes.getValue("src").equals("file:///android_asset/qn_calendar.png")){
							bAddCalendarImg = true;
						}else{
							Parameter.AttachTag at = new Parameter.AttachTag();
							at.path = attributes.getValue("src");
							at.type = Parameter.ATTACH_TYPE_IMG;
							at.bAttached = false;
							imgList.add(at);
						}
					}
				}
			}
		} else if (tag.equalsIgnoreCase("a") ||
				tag.equalsIgnoreCase("b") ||
				tag.equalsIgnoreCase("strong") ||
				tag.equalsIgnoreCase("em") ||
				tag.equalsIgnoreCase("cite") ||
				tag.equalsIgnoreCase("dfn") ||
				tag.equalsIgnoreCase("i") ||
				tag.equalsIgnoreCase("var") ||
				tag.equalsIgnoreCase("u") ||
				tag.equalsIgnoreCase("ins"))
		{
		    
		}else if( tag.equalsIgnoreCase("span")) // span
		{
			
			
		} else {//unknown
		}
		
		
		if(!bReserveText)
			mSpannableStringBuilder.clear();
		
		stack.push(tagItem);
	}

	private void handleEndTag(String tag) {
		
		if( tag.equalsIgnoreCase("div") ||
				tag.equalsIgnoreCase("p") ||
				tag.equalsIgnoreCase("h1") ||
				tag.equalsIgnoreCase("h2") ||
				tag.equalsIgnoreCase("h3") ||
				tag.equalsIgnoreCase("h4") ||
				tag.equalsIgnoreCase("h5") ||
				tag.equalsIgnoreCase("h6") ) 
		{//paragraphs
			
		} else if (tag.equalsIgnoreCase("input") ) {
			
			if((parsingType & Parameter.XML_PARSING_TYPE_GET_CHECKBOX) > 0){
				
				if(checkboxList != null){
					
					// The entry added by the matching start tag, which tested the same flag and
					// list, so the list is not empty.
					Parameter.CheckboxTag cb = (Parameter.CheckboxTag) checkboxList.get(checkboxList.size()-1);
					
					if(cb != null){
						cb.content = mSpannableStringBuilder.toString();
					}
					
					bReserveText = false;
				}
				
			}
			
			
		} else if (tag.equalsIgnoreCase("ol") ||
				tag.equalsIgnoreCase("ul") ||
				tag.equalsIgnoreCase("li")) 
		{//bids
			
		}else if ( tag.equalsIgnoreCase("a") ||
				tag.equalsIgnoreCase("b") ||
				tag.equalsIgnoreCase("strong") ||
				tag.equalsIgnoreCase("em") ||
				tag.equalsIgnoreCase("cite") ||
				tag.equalsIgnoreCase("dfn") ||
				tag.equalsIgnoreCase("i") ||
				tag.equalsIgnoreCase("var") ||
				tag.equalsIgnoreCase("u") ||
				tag.equalsIgnoreCase("ins"))
		{
			
		} else if (tag.equalsIgnoreCase("span")) {

		} else {//unknown
		}
		
		if(!bReserveText)
			mSpannableStringBuilder.clear();
		
		// SAX reports elements in nesting order, so the top item is the one this element's start
		// tag pushed.
		if(stack.topItem.tag == 6){
			bAddCalendarImg = false;
			bCalendar = false;
		}
		
		stack.pop();
	}
}
