/*
 * Last-in first-out stack linked through nextItem; pop returns the top tag, or -1 when empty.
 */
package com.zendavel.qnote.xmltransformer;

public class TagStack {

	TagItem topItem = null;
	
	public void push(TagItem item){
		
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
			ret = topItem.tag;
			topItem = topItem.nextItem;
		}
		
		return ret;
		
	}
}
