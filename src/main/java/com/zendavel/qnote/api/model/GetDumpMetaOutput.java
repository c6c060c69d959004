/*
 * Groups a full metadata dump into three separate lists, of notebooks, notes and pages, each set
 * and returned as the same list reference. Nothing here links the lists to each other; each page
 * carries its own book_id and note_id for that.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

public class GetDumpMetaOutput {

	private List<DumpBookMetaOutput> bookList;
	private List<DumpNoteMetaOutput> noteList;
	private List<DumpPageMetaOutput> pageList;
	
	public List<DumpBookMetaOutput> getBookList() {
		return bookList;
	}
	public void setBookList(List<DumpBookMetaOutput> bookList) {
		this.bookList = bookList;
	}
	public List<DumpNoteMetaOutput> getNoteList() {
		return noteList;
	}
	public void setNoteList(List<DumpNoteMetaOutput> noteList) {
		this.noteList = noteList;
	}
	public List<DumpPageMetaOutput> getPageList() {
		return pageList;
	}
	public void setPageList(List<DumpPageMetaOutput> pageList) {
		this.pageList = pageList;
	}
}
