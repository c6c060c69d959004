/*
 * Extends the note metadata of DumpNoteMetaOutput with the user's authority on the notebook, an
 * Integer that stays null when not set.
 */
package com.zendavel.qnote.api.model;

public class GetNoteListOutput extends DumpNoteMetaOutput {

	/**
	 * 筆記本的權限類型，10001(Owner)、10002(Admin)、10003(Read&Write)、10004(Read only)。
	 */
	private Integer authority;

	public Integer getAuthority() {
		return authority;
	}

	public void setAuthority(Integer authority) {
		this.authority = authority;
	}

}
