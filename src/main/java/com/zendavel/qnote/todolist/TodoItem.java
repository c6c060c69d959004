/*
 * Holds one to-do task: its row id, the page it belongs to, its description, a string completion
 * flag, optional start and end times and a task id. It is Serializable, so whole items can be
 * placed in a Bundle or Intent.
 */
package com.zendavel.qnote.todolist;

import java.io.Serializable;

public class TodoItem implements Serializable {
	private int id;
    private int pageId;
	private String description;
	/**
	 * "1" means complete, and any other value counts as incomplete.
	 */
	private String isComplete;
	private Long startTime;
	private Long endTime;
	private String taskID;

    public TodoItem(int id, int pageId, String description, String isComplete, Long startTime, Long endTime, String taskID) {
		this.id = id;
        this.pageId = pageId;
		this.description = description;
		this.isComplete = isComplete;
		this.startTime = startTime;
		this.endTime = endTime;
		this.taskID = taskID;
	}
	
	public int getId() {
		return this.id;
	}

    public int getPageId() {
        return this.pageId;
    }

	public String getDescription() {
		return this.description;
	}
	
	public boolean isComplete() {
		// The comparison is called on the field, so a null flag throws a NullPointerException. A
		// value such as "0" or "true" returns false.
		return this.isComplete.equals("1");
	}
	
	public void setComplete(String isComplete) {
		this.isComplete = isComplete;
	}

	public Long getStartTime() {
		return this.startTime;
	}

	public Long getEndTime() {
		return this.endTime;
	}

	public String getTaskID() { return this.taskID; }
}
