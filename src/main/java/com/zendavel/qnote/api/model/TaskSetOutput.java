/*
 * Plain holder that ties a task id to the book, note and page ids and a version number, all
 * exposed through getters and setters.
 */
package com.zendavel.qnote.api.model;

public class TaskSetOutput {
    private Integer book_id;
    private Integer note_id;
    private Integer page_id;
    /**
     * The task id is a String, while the book, note and page ids are Integers.
     */
    private String task_id;
    private Integer ver;

    public Integer getBook_id() {
        return book_id;
    }

    public void setBook_id(Integer book_id) {
        this.book_id = book_id;
    }

    public Integer getNote_id() {
        return note_id;
    }

    public void setNote_id(Integer note_id) {
        this.note_id = note_id;
    }

    public Integer getPage_id() {
        return page_id;
    }

    public void setPage_id(Integer page_id) {
        this.page_id = page_id;
    }

    public String getTask_id() {
        return task_id;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    public Integer getVer() {
        return ver;
    }

    public void setVer(Integer ver) {
        this.ver = ver;
    }
}
