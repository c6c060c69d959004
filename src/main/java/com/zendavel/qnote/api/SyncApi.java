package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SyncMetaInput;
import com.zendavel.qnote.api.model.SyncMetaOutput;
import com.zendavel.qnote.api.model.UploadDataInput;
import com.zendavel.qnote.api.model.UploadDataOutput;
import com.zendavel.qnote.api.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sync endpoints: compare the client's metadata with the server's, and upload one item. HttpUtil
 * status -2 is passed through with its content as the message; an empty body or bad JSON gives
 * -1.
 */
public class SyncApi extends BaseApi {

    private final String TAG = "SYNC_API";

    public SyncApi(String host) {
        super(host);
    }

    /**
     * last_sync_time (ms) and metas may be null. Meta i goes out as meta_list[i][data_type],
     * meta_list[i][server_id], meta_list[i][enabled] (1 or 0), meta_list[i][update_time] and
     * meta_list[i][file_feature]. The reply says, per item, what the client has to do.
     */
    public ReturnMessage<List<SyncMetaOutput>> sync_meta(String sid, String device_id, Long last_sync_time, List<SyncMetaInput> metas) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("device_id", device_id);
        params.put("last_sync_time", last_sync_time);
        if (metas != null) {
            for (int i = 0; i < metas.size(); i++) {
                SyncMetaInput meta = metas.get(i);
                params.put("meta_list[" + i + "][data_type]", meta.getData_type());
                params.put("meta_list[" + i + "][server_id]", meta.getServer_id());
                if (meta.getEnabled() != null) {
                    params.put("meta_list[" + i + "][enabled]", meta.getEnabled() ? 1 : 0);
                }
                params.put("meta_list[" + i + "][update_time]", meta.getUpdate_time());
                params.put("meta_list[" + i + "][file_feature]", meta.getFile_feature());
            }
        }

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sync/meta"), params);
        return readResponse(TAG, response, obj -> {
            JSONArray array = obj.getJSONArray("sync_list");
            List<SyncMetaOutput> syncs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonSyncObj = array.getJSONObject(i);
                SyncMetaOutput sync = new SyncMetaOutput();
                sync.setData_type(jsonSyncObj.optString("data_type"));
                sync.setServer_id(jsonSyncObj.optInt("server_id"));
                sync.setEnabled(jsonSyncObj.optInt("enabled", jsonSyncObj.optBoolean("enabled") ? 1 : 0) != 0);
                sync.setUpdate_time(jsonSyncObj.optLong("update_time"));
                sync.setFile_feature(jsonSyncObj.optString("file_feature"));
                sync.setAction(jsonSyncObj.optString("action"));
                syncs.add(sync);
            }
            return syncs;
        });
    }

    /**
     * Uploads a book, note or page as its getParams() gives it; a null server id makes a new item.
     * On status 0 the data carries the item's server id.
     */
    public ReturnMessage<UploadDataOutput> upload_data(String sid, UploadDataInput input) {
        HashMap<String, Object> params = new HashMap<>(input.getParams());
        params.put("sid", sid);

        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/sync/upload_data"), params);
        return readResponse(TAG, response, obj -> {
            UploadDataOutput output = new UploadDataOutput();
            if (!obj.isNull("server_id")) {
                output.setServer_id(obj.optInt("server_id"));
            }
            return output;
        });
    }
}
