/*
 * Holds one record returned by SyncApi.sync_meta. It has the same five fields as SyncMetaInput
 * plus an action string. The tests read data_type and server_id to choose a follow-up read, and
 * log the update time and action. A list of these is the data of the ReturnMessage that sync_meta
 * returns.
 */
package com.zendavel.qnote.api.model;

public class SyncMetaOutput {

    private String data_type;
    private Integer server_id;
    private Boolean enabled;
    private Long update_time;
    private String file_feature;
    /**
     * Only logged by the tests, so which values it can hold is not checked here.
     */
    private String action;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
