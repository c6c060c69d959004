/*
 * Passes a Server together with a login username and password to one registered
 * UpdateDbInterfaceForNasLoginHandle. Calling writeDataToDB before register throws
 * NullPointerException, and a second register replaces the first.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;

public class CvalueToDbForNasLoginHandle {
	private UpdateDbInterfaceForNasLoginHandle mUpdateDbInterfaceForNasLoginHandle;
	public void register(UpdateDbInterfaceForNasLoginHandle mUpdateDbInterfaceForNasLoginHandle){
		this.mUpdateDbInterfaceForNasLoginHandle = mUpdateDbInterfaceForNasLoginHandle;
	}
	
	public void writeDataToDB(Server server, String loginUsername, String loginPassword){
		mUpdateDbInterfaceForNasLoginHandle.writeServerDataToDB(server, loginUsername,loginPassword);
	}

}
