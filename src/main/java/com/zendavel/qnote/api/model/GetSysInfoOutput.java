/*
 * Holds system information from the server: the IDs of the system notebook and of its trash and
 * collision notes, plus a version string.
 */
package com.zendavel.qnote.api.model;

public class GetSysInfoOutput {

	/**
	 * 系統筆記本 ID。
	 */
	private Integer sys_book_id;

	/**
	 * 垃圾桶筆記 ID。
	 */
	private Integer trash_note_id;

	/**
	 * 衝突解決筆記 ID。
	 */
	private Integer collision_note_id;
	
	/**
	 * version is kept as a String, so versions compare as text and not as numbers, e.g. "10" sorts
	 * before "9" with compareTo.
	 */
	private String version;

	public Integer getSys_book_id() {
		return sys_book_id;
	}

	public void setSys_book_id(Integer sys_book_id) {
		this.sys_book_id = sys_book_id;
	}

	public Integer getTrash_note_id() {
		return trash_note_id;
	}

	public void setTrash_note_id(Integer trash_note_id) {
		this.trash_note_id = trash_note_id;
	}

	public Integer getCollision_note_id() {
		return collision_note_id;
	}

	public void setCollision_note_id(Integer collision_note_id) {
		this.collision_note_id = collision_note_id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	

}
