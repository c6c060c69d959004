/*
 * Reuses the page metadata of DumpPageMetaOutput for tag page results; the constructor only calls
 * the parent's.
 */
package com.zendavel.qnote.api.model;

public class GetTagPageOutput extends DumpPageMetaOutput {

	public GetTagPageOutput() {
		super();
	}

}
