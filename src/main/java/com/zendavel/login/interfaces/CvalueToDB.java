/*
 * Forwards server writes, session writes and server creation to one registered UpdateDbInterface.
 * register must run first, or each call throws NullPointerException.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

public class CvalueToDB {
	private UpdateDbInterface mUpdateDbInterface;
	public void register(UpdateDbInterface mUpdateDbInterface){
		this.mUpdateDbInterface = mUpdateDbInterface;
	}
	
	public void writeDataToDB(Server server){
		mUpdateDbInterface.writeServerDataToDB(server);
	}
	
	/**
	 * The overload is chosen by argument count, and this array reaches writeSessionDataToDB
	 * unchanged as its domainList.
	 */
	public void writeDataToDB(Session session, Server server, String[] dminList){
		mUpdateDbInterface.writeSessionDataToDB(session, server, dminList);
	}
	
	public Server createServerFromDB(GlobalSettingsApplication mGlobalSettingsApplication){
		return mUpdateDbInterface.createServer(mGlobalSettingsApplication);
	}
}
