/*
 * Extracts calendar entries from an HTML-like DOM, turning each div that carries a qn_calendar
 * attribute into one CalendarTag when its date spans parse. Inside such a div, span descendants
 * whose class is "qn_calendar start", "qn_calendar end" or "qn_calendar desc" (ignoring case)
 * supply the start time, end time and event text. Span text is gathered from all nested text
 * nodes, and dates are tried against a fixed list of patterns and stored as epoch milliseconds.
 */
package com.zendavel.qnote.utility;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalendarDomParser {
    private Document doc = null;

    public CalendarDomParser(Document doc) {
        this.doc = doc;
    }

    public ArrayList<Parameter.CalendarTag> getScheduleListWithDoc() {
        ArrayList<Parameter.CalendarTag> calendarTagList = new ArrayList<Parameter.CalendarTag>();
        // parse dom and get calendar info elements
        NodeList nodeList = doc.getElementsByTagName("div");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element ele = (Element) nodeList.item(i);
            NamedNodeMap attrs = ele.getAttributes();
            Node nodeAttr = attrs.getNamedItem("qn_calendar");
            if (nodeAttr != null) {
                Parameter.CalendarTag calTag = new Parameter.CalendarTag();
                NodeList calendarList = ele.getElementsByTagName("span");
                Date dt = null;
                // This is set once any start or end span fails to parse, and the entry is then
                // dropped even if another date span parses.
                boolean b_continue = false;
                for (int j = 0; j < calendarList.getLength(); j++) {
                    Node calen_node = calendarList.item(j);
                    NamedNodeMap calendarAttrNodes = calen_node.getAttributes();
                    Node node_calen = calendarAttrNodes.getNamedItem("class");
                    if (node_calen == null)
                        continue;
                    String calenTime = node_calen.getNodeValue();
                    // The class must match the whole string, so a span with an extra class name is
                    // ignored.
                    if (calenTime.equalsIgnoreCase("qn_calendar start")) {
                        String m_starttime = getWholeTextValueIn((Element) calen_node);
                        dt = tryParse(m_starttime);
                        if (dt != null) {
                            long stime = dt.getTime();
                            calTag.startTime = stime;
                            Log.d("calen", calTag.startTime + "");
                        } else {
                            b_continue = true;
                        }
                    } else if (calenTime.equalsIgnoreCase("qn_calendar end")) {
                        String endtime = getWholeTextValueIn((Element) calen_node);
                        dt = tryParse(endtime);
                        if (dt != null) {
                            long etime = dt.getTime();
                            calTag.endTime = etime;
                        } else {
                            b_continue = true;
                        }
                    } else if (calenTime.equalsIgnoreCase("qn_calendar desc")) {
                        String srcContent = getWholeTextValueIn((Element) calen_node);
                        calTag.event = srcContent;
                        Log.d("calen", srcContent + "");
                        Log.d("calen", calTag.endTime + "");
                        Log.d("calen", "\n===============================");
                    }
                }
                // dt holds the last parsed date, so an entry needs at least one parsed start or
                // end span; a div with only a desc span is skipped.
                if (!b_continue && dt != null) {
                    calendarTagList.add(calTag);
                }
            }
        }
        return calendarTagList;
    }

    private String getWholeTextValueIn(Element elm) {
        StringBuffer textcontent = new StringBuffer();
        return extractAllTextIn(elm, textcontent);

    }

    private Date tryParse(String dateString) {
        Date date = null;

        // Patterns are tried in order, and SimpleDateFormat uses the default locale and time zone.
        // Text with a date but no time fails the first pattern and matches the second.
        String[] formatStrings = { "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yy", "MM/dd/yyyy" };

        // the first format that parses wins
        for (String formatString :formatStrings) {
            try {
                // parse reads from the start of the text and may leave trailing characters unread,
                // so an earlier pattern can win on input meant for a later one.
                date = new SimpleDateFormat(formatString).parse(dateString);
                break;
            } catch (ParseException e) {
            }
        }

        // Returns null when no pattern matches.
        return date;
    }

    /**
     * Walks the subtree depth first and appends text nodes only, so comments and other node types
     * add nothing; for example, a,<b>b</b>,c yields "abc".
     */
    private String extractAllTextIn(Element elm, StringBuffer textcontent) {

        NodeList children = elm.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE)
                textcontent.append(child.getNodeValue());
            else if (child.getNodeType() == Node.ELEMENT_NODE)
                extractAllTextIn((Element) child, textcontent);
        }
        return textcontent.toString();
    }

}
