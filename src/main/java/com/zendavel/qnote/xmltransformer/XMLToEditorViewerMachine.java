/*
 * Fills a QNoteEditorPageLayout from note XML through XMLLayoutConveter and returns its result.
 * Blank input gives true without any layout work, and parser setup errors give false.
 */
package com.zendavel.qnote.xmltransformer;

import com.zendavel.qnote.editor.QNoteEditorPageLayout;
import com.zendavel.qnote.utility.Parameter;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLToEditorViewerMachine {

	public XMLToEditorViewerMachine() {
		
	}
	
	static public boolean convert(String source, QNoteEditorPageLayout qnLayout, ArrayList<Parameter.AttachTag> imgList) {
		boolean bResult = false;
		// source must not be null, since trim() runs before any check.
		if( "".equals(source.trim()) ) {
			bResult = true;
		} else {
			try {
				// remove <?xml version="1.0"?> tag.
				source = source.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// keep external entities out of the parse where the reader supports it
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// Unsupported-feature errors are SAXException subclasses and are ignored, so
					// parsing goes on without these features.
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				XMLLayoutConveter xmlParser = new XMLLayoutConveter(source, reader, qnLayout, imgList);
				bResult = xmlParser.convert();
				
			} catch (SAXException e) {
			} catch (ParserConfigurationException e) {
			} 
		}
		return bResult;
	}
}
