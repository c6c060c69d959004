package com.zendavel.qnote;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.utility.Parameter;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Logs in again with the saved login of the current Settings row and refreshes the application's
 * user, sid and session cookie (the page WebView sends the cookie). SyncService2 and
 * ReloginUtility use the same login through loginWithSavedSettings.
 */
public class LoginNoteStationForCookieAsync extends AsyncTask<Object, Object, Object> {
	private static String TAG = "LoginNoteStationForCookieAsync";
	private GlobalSettingsApplication m_settings = null;
	private Context m_context = null;
	private Activity m_activity = null;

	public LoginNoteStationForCookieAsync(GlobalSettingsApplication setting, Context context, Activity activity) {
		m_settings = setting;
		m_context = context;
		m_activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loginWithSavedSettings(m_activity, m_settings);
	}

	/**
	 * Runs SessionManager.acquireSession with a Server built from the current Settings row. On
	 * success the application gets the user, NAS address, web port and sid, and the server version
	 * is stored through QNoteSyncMachine2.loginUser. context must be an Activity or a Service.
	 * Blocks on the network: call it off the UI thread. Returns false for a trial row, no row, or a
	 * failed login.
	 */
	public static synchronized boolean loginWithSavedSettings(Context context, GlobalSettingsApplication loginInfo) {
		Cursor settingCur = DBUtilityAP.queryCurrentSettingsCursor(context);
		if (settingCur == null)
			return false;
		if (!settingCur.moveToFirst()
				|| settingCur.getInt(settingCur.getColumnIndex("Settings_TrialVersion")) > 0) {
			settingCur.close();
			return false;
		}
		Server server = createServer(settingCur);
		loginInfo.setSettingID(server.getSettingID());
		loginInfo.setNasName(getText(settingCur, "Settings_NAS_Name"));
		loginInfo.setNasIP(getText(settingCur, "Settings_IP"));
		loginInfo.setUserName(getText(settingCur, "Settings_User_Name"));
		loginInfo.setPasswd(server.getPassword());
		loginInfo.setportNum(getText(settingCur, "Settings_PORT"));
		loginInfo.setRememberPwd(getText(settingCur, "Settings_RememberPwd"));
		loginInfo.setUseSSL(getText(settingCur, "Settings_UseSSL"));
		loginInfo.setServerId(getText(settingCur, "Settings_Server_ID"));
		loginInfo.setIsTrialVersion(false);
		settingCur.close();

		ErrorHandlingContext errorContext = new ErrorHandlingContext();
		Session session = SessionManager.getSingletonObject().acquireSession(server, errorContext);
		if (session.getSid().length() == 0) {
			Log.d(TAG, "relogin failed, error " + errorContext.getErrorCode());
			return false;
		}
		// The account of the login reply; a reused session keeps its sid in a fresh User.
		User user = Parameter.user;
		if (user == null || !session.getSid().equals(user.getSid())) {
			user = new User();
			user.setUser_name(session.getUsername());
			user.setSid(session.getSid());
		}
		if (user.getCookie() == null) {
			BasicClientCookie cookie = new BasicClientCookie("QNSID", session.getSid());
			cookie.setDomain(session.getServerHost());
			cookie.setPath("/");
			user.setCookie(cookie);
		}
		loginInfo.setNasUrl(session.getServerHost());
		loginInfo.setWebServerPort(session.getWebDavPort());
		loginInfo.setNasSid(session.getSid());
		loginInfo.setUser(user);
		QNoteSyncMachine2.loginUser(context);
		return true;
	}

	/**
	 * Same fields as SlideMenuView.getBoundServer, read from the given Settings row.
	 */
	private static Server createServer(Cursor settingCur) {
		Server server = new Server();
		server.setName(getText(settingCur, "Settings_NAS_Name"));
		server.setHost(getText(settingCur, "Settings_IP"));
		server.setUsername(getText(settingCur, "Settings_User_Name"));
		server.setPassword(DBUtilityAP.pwdDecode(getText(settingCur, "Settings_PWD")));
		server.setPort(getText(settingCur, "Settings_PORT"));
		server.setSettingID(settingCur.getInt(settingCur.getColumnIndex("Settings_ID")));
		server.setRememberPassword(getText(settingCur, "Settings_RememberPwd"));
		server.setSSL(getText(settingCur, "Settings_UseSSL"));
		server.setID(getText(settingCur, "Settings_Server_ID"));
		server.setWebDavPort(getText(settingCur, "Settings_WebPort"));
		server.setNasAuthSid(getText(settingCur, "Settings_NasAuthSid"));
		String lanIP = settingCur.getString(settingCur.getColumnIndex("Settings_Local_IP"));
		if (lanIP != null && lanIP.length() > 0)
			server.setLocalIP(server.ConverStringToIPList(lanIP));
		server.setMycloudnas(getText(settingCur, "Settings_MyCloudNas"));
		server.setDDNS(getText(settingCur, "Settings_DDNS"));
		server.setExternalIP(getText(settingCur, "Settings_External_IP"));
		server.setLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_LoginFirst")));
		server.setLastConnectType(settingCur.getInt(settingCur.getColumnIndex("Settings_LastConnectType")));
		server.setIsTrialVersion(false);
		server.setRememberLoginFirstPriority(settingCur.getInt(settingCur.getColumnIndex("Settings_RememberLoginFirst")) != 0);
		String portKeyIn = getText(settingCur, "Settings_PORT_KeyInByUser");
		server.setPortKeyInByUser(portKeyIn.length() > 0 ? portKeyIn : server.getPort());
		String webPortKeyIn = getText(settingCur, "Settings_WEBPORT_KeyInByUser");
		server.setWebPortKeyInByUser(webPortKeyIn.length() > 0 ? webPortKeyIn : server.getWebDavPort());
		server.setModelName(getText(settingCur, "Settings_Nas_ModelName"));
		server.setDetectPortAuto(settingCur.getInt(settingCur.getColumnIndex("Settings_Detect_Port_Auto")));
		// Empty internal and external ports default to the login port, as LoginNas does.
		String internalPort = getText(settingCur, "Settings_Internal_Port");
		server.setInternalPort(internalPort.length() > 0 ? internalPort : server.getPort());
		String externalPort = getText(settingCur, "Settings_External_Port");
		server.setExternalPort(externalPort.length() > 0 ? externalPort : server.getPort());
		server.setHostUsedPortType(settingCur.getInt(settingCur.getColumnIndex("Settings_Used_Port_ByHost")));
		server.setLastConnectAddr(getText(settingCur, "Settings_LastConnectAddr"));
		server.setLastConnectPort(getText(settingCur, "Settings_LastConnectPort"));
		return server;
	}

	private static String getText(Cursor cur, String column) {
		String text = cur.getString(cur.getColumnIndex(column));
		return text == null ? "" : text;
	}
}
