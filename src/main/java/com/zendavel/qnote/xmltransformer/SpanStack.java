/*
 * Last-in first-out stack linked through nextItem; pop returns the top type, or -1 when empty.
 */
package com.zendavel.qnote.xmltransformer;

public class SpanStack {

	SpanItem topItem = null;
	
	public void push(SpanItem item){
		
		if(topItem == null){
			topItem = item;
		}else{
			item.nextItem = topItem;
			topItem = item;
		}
	}
	public int pop(){
		
		int ret = -1;
		
		if(topItem != null){
			ret = topItem.type;
			topItem = topItem.nextItem;
		}
		
		return ret;
		
	}
}
