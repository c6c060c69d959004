package com.zendavel.qnote.api.model;

/**
 * One id/sort pair of a sort request.
 */
public class SortInput {

	private int id;
	private int sort;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
