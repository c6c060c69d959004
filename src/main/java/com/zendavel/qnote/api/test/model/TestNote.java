package com.zendavel.qnote.api.test.model;

import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.GetNoteListOutput;

import java.util.List;

/**
 * A note of the in-memory test store: the server fields, its co-authors and the local id the
 * store gives it.
 */
public class TestNote extends GetNoteListOutput {

	private int local_note_id;
	private List<CoAuthor> coauthor_list;

	public void setLocal_note_id(int local_note_id) {
		this.local_note_id = local_note_id;
	}

	public List<CoAuthor> getCoauthor_list() {
		return coauthor_list;
	}

	public void setCoauthor_list(List<CoAuthor> coauthor_list) {
		this.coauthor_list = coauthor_list;
	}
}
