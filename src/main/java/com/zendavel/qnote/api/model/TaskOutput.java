package com.zendavel.qnote.api.model;

/**
 * One task of a page: the client-made task id, its text and 1 when done, else 0.
 */
public class TaskOutput {

	private String taskID;
	private String description;
	private Integer is_done;

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getIs_done() {
		return is_done;
	}

	public void setIs_done(Integer is_done) {
		this.is_done = is_done;
	}
}
