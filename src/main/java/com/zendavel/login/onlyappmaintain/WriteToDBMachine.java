package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.UpdateDbInterface;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;

import java.util.HashMap;

/**
 * The app's UpdateDbInterface, registered with CvalueToDB by LoginNas: keeps a server's Settings
 * row (server.getSettingID()) up to date with what a login learnt, and rebuilds a Server from the
 * current row.
 */
public class WriteToDBMachine implements UpdateDbInterface {
	private Context mContext;

	public WriteToDBMachine(Context context) {
		mContext = context;
	}

	/**
	 * Stores the addresses and ports the server record holds now: the last working address, port
	 * and type, the LAN IPs, cloud name, DDNS, WAN IP and the internal and external ports.
	 */
	@Override
	public void writeServerDataToDB(Server server) {
		ContentValues cv = new ContentValues();
		cv.put("Settings_LastConnectAddr", server.getLastConnectAddr());
		cv.put("Settings_LastConnectPort", server.getLastConnectPort());
		cv.put("Settings_LastConnectType", server.getLastConnectType());
		cv.put("Settings_Local_IP", joinIPList(server.getLocalIP()));
		cv.put("Settings_MyCloudNas", server.getMycloudnas());
		cv.put("Settings_DDNS", server.getDDNS());
		cv.put("Settings_External_IP", server.getExternalIP());
		cv.put("Settings_Internal_Port", server.getInternalPort());
		cv.put("Settings_External_Port", server.getExternalPort());
		update(server.getSettingID(), cv);
	}

	/**
	 * Takes the NAS network info (ListController.getDomainList: LAN IPs "a,b,", cloud name, DDNS,
	 * WAN IP, model; a null slot keeps what is known) into the server record, then stores it with
	 * the session's sid and web port.
	 */
	@Override
	public void writeSessionDataToDB(Session session, Server server, String[] domainList) {
		if (domainList != null && domainList.length >= 5) {
			if (domainList[0] != null && domainList[0].length() > 0)
				server.setLocalIP(server.ConverStringToIPList(domainList[0]));
			if (domainList[1] != null)
				server.setMycloudnas(domainList[1]);
			if (domainList[2] != null)
				server.setDDNS(domainList[2]);
			if (domainList[3] != null)
				server.setExternalIP(domainList[3]);
			if (domainList[4] != null)
				server.setModelName(domainList[4]);
		}
		server.setNasAuthSid(session.getSid());
		server.setWebDavPort(session.getWebDavPort());
		writeServerDataToDB(server);

		ContentValues cv = new ContentValues();
		cv.put("Settings_NasAuthSid", session.getSid());
		cv.put("Settings_WebPort", session.getWebDavPort());
		cv.put("Settings_Nas_ModelName", server.getModelName());
		update(server.getSettingID(), cv);
	}

	/**
	 * The server of the application's current Settings row, or null when there is no such row.
	 */
	@Override
	public Server createServer(GlobalSettingsApplication settings) {
		Cursor cur = DBUtilityAP.querySettingsCursor(mContext, settings.getSettingID());
		try {
			if (cur == null || !cur.moveToFirst())
				return null;
			Server server = new Server();
			server.setSettingID(cur.getInt(cur.getColumnIndex("Settings_ID")));
			server.setID(text(cur, "Settings_Server_ID"));
			server.setName(text(cur, "Settings_NAS_Name"));
			server.setHost(text(cur, "Settings_IP"));
			server.setPort(text(cur, "Settings_PORT"));
			server.setUsername(text(cur, "Settings_User_Name"));
			server.setPassword(DBUtilityAP.pwdDecode(text(cur, "Settings_PWD")));
			server.setRememberPassword(text(cur, "Settings_RememberPwd"));
			server.setSSL(text(cur, "Settings_UseSSL"));
			server.setWebDavPort(text(cur, "Settings_WebPort"));
			server.setNasAuthSid(text(cur, "Settings_NasAuthSid"));
			server.setLocalIP(server.ConverStringToIPList(text(cur, "Settings_Local_IP")));
			server.setMycloudnas(text(cur, "Settings_MyCloudNas"));
			server.setDDNS(text(cur, "Settings_DDNS"));
			server.setExternalIP(text(cur, "Settings_External_IP"));
			server.setModelName(text(cur, "Settings_Nas_ModelName"));
			server.setPortKeyInByUser(text(cur, "Settings_PORT_KeyInByUser"));
			server.setWebPortKeyInByUser(text(cur, "Settings_WEBPORT_KeyInByUser"));
			server.setInternalPort(text(cur, "Settings_Internal_Port"));
			server.setExternalPort(text(cur, "Settings_External_Port"));
			server.setLastConnectAddr(text(cur, "Settings_LastConnectAddr"));
			server.setLastConnectPort(text(cur, "Settings_LastConnectPort"));
			server.setDetectPortAuto(cur.getInt(cur.getColumnIndex("Settings_Detect_Port_Auto")));
			server.setHostUsedPortType(cur.getInt(cur.getColumnIndex("Settings_Used_Port_ByHost")));
			server.setLastConnectType(cur.getInt(cur.getColumnIndex("Settings_LastConnectType")));
			server.setLoginFirstPriority(cur.getInt(cur.getColumnIndex("Settings_LoginFirst")));
			server.setRememberLoginFirstPriority(cur.getInt(cur.getColumnIndex("Settings_RememberLoginFirst")) != 0);
			server.setIsTrialVersion(cur.getInt(cur.getColumnIndex("Settings_TrialVersion")) == 1);
			return server;
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	private static String text(Cursor cur, String column) {
		String value = cur.getString(cur.getColumnIndex(column));
		return value == null ? "" : value;
	}

	private static String joinIPList(HashMap<String, String> ipList) {
		StringBuilder joined = new StringBuilder();
		for (String ip : ipList.values())
			joined.append(ip).append(',');
		return joined.toString();
	}

	private void update(int settingId, ContentValues cv) {
		mContext.getContentResolver().update(QNoteProvider.uriSettings_NoNotify, cv, "Settings_ID = ?",
				new String[] { String.valueOf(settingId) });
	}
}
