/*
 * Extends the notebook metadata of DumpBookMetaOutput with the list of notes the notebook
 * contains, stored and returned as given.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

public class GetBookListOutput extends DumpBookMetaOutput {

	/**
	 * 筆記本內含的筆記列表。
	 */
	private List<GetBookListOutputNote> note_list;

	public List<GetBookListOutputNote> getNote_list() {
		return note_list;
	}

	public void setNote_list(List<GetBookListOutputNote> note_list) {
		this.note_list = note_list;
	}

}
