/*
 * Describes one book, note or page record that the client reports to the sync endpoint. It names
 * the kind, the server id, the enabled flag, the update time and a file feature string.
 * SyncApiTest builds a list of these and passes it to SyncApi.sync_meta.
 */
package com.zendavel.qnote.api.model;

public class SyncMetaInput {
    /**
     * These are the accepted data_type values. SyncApiTest compares the data_type of each sync
     * result against these same strings to pick the book, note or page read API.
     */
    public static final String DATA_TYPE_BOOK="book";
    public static final String DATA_TYPE_NOTE="note";
    public static final String DATA_TYPE_PAGE="page";


    private String data_type;
    private Integer server_id;
    private Boolean enabled;
    /**
     * The tests fill this from Date.getTime(), which is milliseconds since the epoch.
     */
    private Long update_time;
    private String file_feature;

    public String getData_type() {
        return data_type;
    }

    public void setData_type(String data_type) {
        this.data_type = data_type;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(Long update_time) {
        this.update_time = update_time;
    }

    public String getFile_feature() {
        return file_feature;
    }

    public void setFile_feature(String file_feature) {
        this.file_feature = file_feature;
    }
}
