/*
 * Contract for upload payloads: each implementation supplies its request parameters as a
 * name-to-value map.
 */
package com.zendavel.qnote.api.model;

import java.util.Map;

public interface UploadDataInput {

    public abstract Map<String, Object> getParams();

}
