package com.zendavel.qnote.api.model;

/**
 * One note inside a book of the book list, with the share type of its book.
 */
public class GetBookListOutputNote extends DumpNoteMetaOutput {

	private Integer share_type;

	public Integer getShare_type() {
		return share_type;
	}

	public void setShare_type(Integer share_type) {
		this.share_type = share_type;
	}
}
