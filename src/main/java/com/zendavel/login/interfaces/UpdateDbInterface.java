/*
 * Storage contract used by CvalueToDB: persist a Server, persist a Session with its Server and
 * domain list, and build a Server from application settings.
 */
package com.zendavel.login.interfaces;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

public interface UpdateDbInterface {
	public void writeServerDataToDB(Server server);
	public void writeSessionDataToDB(Session session, Server server, String[] domainList);	
	public Server createServer(GlobalSettingsApplication mGlobalSettingsApplication);
}
