package com.zendavel.qnote.api.test.model;

import com.zendavel.qnote.api.model.ReadPageOutput;

/**
 * A page of the in-memory test store: the server fields plus the local id the store gives it.
 */
public class TestPage extends ReadPageOutput {

	private int local_page_id;

	public void setLocal_page_id(int local_page_id) {
		this.local_page_id = local_page_id;
	}
}
