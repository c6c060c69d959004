/*
 * Response type for reading a single page. It extends the page metadata output with the last
 * editor, a public-type code, the attached files and the page content. PageApi.read fills it, and
 * the tests only check it for null or log it.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

public class ReadPageOutput extends DumpPageMetaOutput {
    private String last_editor;
    private Integer public_type;
    private List<FileOutput> attach_list;
    private String content;


    public String getLast_editor() {
        return last_editor;
    }

    public void setLast_editor(String last_editor) {
        this.last_editor = last_editor;
    }

    /**
     * Unboxes the stored Integer, so this throws NullPointerException while public_type has never
     * been set.
     */
    public int getPublic_type() {
        return public_type;
    }

    public void setPublic_type(int public_type) {
        this.public_type = public_type;
    }

    public List<FileOutput> getAttach_list() {
        return attach_list;
    }

    public void setAttach_list(List<FileOutput> attach_list) {
        this.attach_list = attach_list;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
