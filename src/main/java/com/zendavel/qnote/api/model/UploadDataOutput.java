/*
 * Result of an upload, carrying only the server id assigned to the uploaded item.
 */
package com.zendavel.qnote.api.model;

public class UploadDataOutput {
    /**
     * This field is public, so code can read or write it directly as well as through the
     * accessors.
     */
    public Integer server_id;


    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }
}
