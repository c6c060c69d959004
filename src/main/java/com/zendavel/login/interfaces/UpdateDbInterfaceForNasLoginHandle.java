/*
 * Storage contract that CvalueToDbForNasLoginHandle calls to save a Server with login credentials.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.vo.Server;

public interface UpdateDbInterfaceForNasLoginHandle {
	public void writeServerDataToDB(Server server, String loginUsername, String loginPassword);
}
