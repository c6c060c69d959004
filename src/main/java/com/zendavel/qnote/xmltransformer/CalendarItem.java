/*
 * Package-visible holder for start, end and description text, each null until set.
 */
package com.zendavel.qnote.xmltransformer;

public class CalendarItem {
	String startText = null;
	String endText = null;
	String desctext = null;
}
