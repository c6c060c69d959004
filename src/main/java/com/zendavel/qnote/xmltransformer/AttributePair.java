/*
 * Holds one mutable name and value string pair, both null until set.
 */
package com.zendavel.qnote.xmltransformer;

public class AttributePair {
	public String name = null;
	public String value = null;
	
	public AttributePair(){
		name = null;
		value = null;
	}
}
