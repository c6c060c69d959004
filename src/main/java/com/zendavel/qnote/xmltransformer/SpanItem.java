/*
 * Linked node holding one span type code, -1 until set.
 */
package com.zendavel.qnote.xmltransformer;

public class SpanItem {

	int type = -1;
	SpanItem nextItem = null;
	
	public SpanItem(){
		type = -1;
		nextItem = null;
	}
	
}
