package com.zendavel.login.onlyappmaintain;

import android.content.Context;

import com.zendavel.login.interfaces.AppApplicationInterface;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.GlobalSettingsApplication;

/**
 * The app's side of AppApplication: its GlobalSettingsApplication, filled from a Server.
 */
public class AppApplicationMachine implements AppApplicationInterface {
	private Context mContext;

	public AppApplicationMachine(Context context) {
		mContext = context;
	}

	@Override
	public GlobalSettingsApplication getApplication() {
		return (GlobalSettingsApplication) mContext.getApplicationContext();
	}

	/**
	 * Copies the server's saved settings (name, host, port, user, password, SSL, ids, trial flag)
	 * into the application object. The host and port also become the notes API address.
	 */
	@Override
	public void setSettings(Server server) {
		GlobalSettingsApplication settings = getApplication();
		settings.setSettingID(server.getSettingID());
		settings.setServerId(server.getID());
		settings.setNasName(server.getName());
		settings.setNasIP(server.getHost());
		settings.setNasUrl(server.getHost());
		settings.setportNum(server.getPort());
		settings.setWebServerPort(server.getPort());
		settings.setUseSSL(server.getSSL());
		settings.setUserName(server.getUsername());
		settings.setPasswd(server.getPassword());
		settings.setRememberPwd(server.getDoRememberPassword());
		settings.setNasSid(server.getNasAuthSid());
		settings.setVlikId(server.getVlinkId());
		settings.setIsTrialVersion(server.isTrialVersion());
	}
}
