/*
 * Adds a local integer client ID to the sync input metadata from SyncMetaInput.
 */
package com.zendavel.qnote.sync;

import com.zendavel.qnote.api.model.SyncMetaInput;

public class ClientSyncInputMeta extends SyncMetaInput {
	
	int clientID;
	
	public void setClientID(int cid){ clientID = cid;}
	public int getClientID(){ return clientID;}

}
