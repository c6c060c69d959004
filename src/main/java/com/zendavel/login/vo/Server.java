package com.zendavel.login.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One saved NAS, mirroring a Settings row: where it is (host, ports, the addresses learnt at
 * login), who logs in, and the bookkeeping of the addresses a login has tried. String values are
 * never null; a null given to a setter is kept as "".
 */
public class Server {
	private String ID = "";
	private String Name = "";
	private String Host = "";
	private String Port = "";
	private String Username = "";
	private String Password = "";
	private String SSL = "0";
	private String WebDavPort = "";
	private String NasAuthSid = "";
	private String VlinkId = "";
	private String DDNS = "";
	private String ExternalIP = "";
	private String Mycloudnas = "";
	private String InternalPort = "";
	private String ExternalPort = "";
	private String LastConnectAddr = "";
	private String LastConnectPort = "";
	private String PortKeyInByUser = "";
	private String WebPortKeyInByUser = "";
	private String ModelName = "";
	private String RememberPassword = "";
	private boolean IsTrialVersion = false;
	private int SettingID = -1;
	private int DetectPortAuto = 0;
	private int HostUsedPortType = 0;
	private int InternalHttpPort = 0;
	private int InternalHttpsPort = 0;
	private int ExternalHttpPort = 0;
	private int ExternalHttpsPort = 0;
	private int MappedLocalPort = 0;
	private int LastConnectType = 0;
	private int LoginFirstPriority = 0;
	private int DuplicateHostInfoType = 0;
	private boolean RememberLoginFirstPriority = false;
	private boolean SslCertificatePass = false;
	private HashMap<String, String> LocalIP = new HashMap<String, String>();
	private ArrayList<String> ConnectList = new ArrayList<String>();
	private HashMap<String, String> AlreadyTryList = new HashMap<String, String>();

	public Server() {
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * The same NAS: equal IDs.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Server))
			return false;
		return ID.equals(((Server) o).ID);
	}

	@Override
	public int hashCode() {
		return ID.hashCode();
	}

	public String getID() { return ID; }
	public void setID(String id) { ID = nullToEmpty(id); }
	public String getName() { return Name; }
	public void setName(String name) { Name = nullToEmpty(name); }
	public String getHost() { return Host; }
	public void setHost(String host) { Host = nullToEmpty(host); }
	/**
	 * The bare port number the login uses, e.g. "8080".
	 */
	public String getPort() { return Port; }
	public void setPort(String port) { Port = nullToEmpty(port); }
	public String getUsername() { return Username; }
	public void setUsername(String username) { Username = nullToEmpty(username); }
	/**
	 * Plain text; it is encoded only when sent or stored.
	 */
	public String getPassword() { return Password; }
	public void setPassword(String password) { Password = nullToEmpty(password); }
	/**
	 * "1" for https, "0" for http.
	 */
	public String getSSL() { return SSL; }
	public void setSSL(String ssl) { SSL = nullToEmpty(ssl); }
	public String getWebDavPort() { return WebDavPort; }
	public void setWebDavPort(String port) { WebDavPort = nullToEmpty(port); }
	/**
	 * "" until a first login has succeeded.
	 */
	public String getNasAuthSid() { return NasAuthSid; }
	public void setNasAuthSid(String sid) { NasAuthSid = nullToEmpty(sid); }
	public String getVlinkId() { return VlinkId; }
	public void setVlinkId(String id) { VlinkId = nullToEmpty(id); }
	public String getDDNS() { return DDNS; }
	public void setDDNS(String ddns) { DDNS = nullToEmpty(ddns); }
	public String getExternalIP() { return ExternalIP; }
	public void setExternalIP(String ip) { ExternalIP = nullToEmpty(ip); }
	public String getMycloudnas() { return Mycloudnas; }
	public void setMycloudnas(String name) { Mycloudnas = nullToEmpty(name); }
	public String getInternalPort() { return InternalPort; }
	public void setInternalPort(String port) { InternalPort = nullToEmpty(port); }
	public String getExternalPort() { return ExternalPort; }
	public void setExternalPort(String port) { ExternalPort = nullToEmpty(port); }
	public String getLastConnectAddr() { return LastConnectAddr; }
	public void setLastConnectAddr(String addr) { LastConnectAddr = nullToEmpty(addr); }
	public String getLastConnectPort() { return LastConnectPort; }
	public void setLastConnectPort(String port) { LastConnectPort = nullToEmpty(port); }
	public String getPortKeyInByUser() { return PortKeyInByUser; }
	public void setPortKeyInByUser(String port) { PortKeyInByUser = nullToEmpty(port); }
	public void setWebPortKeyInByUser(String port) { WebPortKeyInByUser = nullToEmpty(port); }
	public String getModelName() { return ModelName; }
	public void setModelName(String modelName) { ModelName = nullToEmpty(modelName); }
	public void setRememberPassword(String remember) { RememberPassword = nullToEmpty(remember); }
	/**
	 * The Settings_RememberPwd value, e.g. "1" to keep the password.
	 */
	public String getDoRememberPassword() { return RememberPassword; }
	public boolean isTrialVersion() { return IsTrialVersion; }
	public void setIsTrialVersion(boolean trial) { IsTrialVersion = trial; }

	public int getSettingID() { return SettingID; }
	public void setSettingID(int id) { SettingID = id; }
	/**
	 * 1 ports found automatically, 0 the user's internal and external ports.
	 */
	public int getDetectPortAuto() { return DetectPortAuto; }
	public void setDetectPortAuto(int auto) { DetectPortAuto = auto; }
	/**
	 * 0 internal then external port, 1 external then internal, 2 internal only, 3 external only.
	 */
	public int getHostUsedPortType() { return HostUsedPortType; }
	public void setHostUsedPortType(int type) { HostUsedPortType = type; }
	public int getInternalHttpPort() { return InternalHttpPort; }
	public void setInternalHttpPort(int port) { InternalHttpPort = port; }
	public int getInternalHttpsPort() { return InternalHttpsPort; }
	public void setInternalHttpsPort(int port) { InternalHttpsPort = port; }
	public int getExternalHttpPort() { return ExternalHttpPort; }
	public void setExternalHttpPort(int port) { ExternalHttpPort = port; }
	public int getExternalHttpsPort() { return ExternalHttpsPort; }
	public void setExternalHttpsPort(int port) { ExternalHttpsPort = port; }
	public int getMappedLocalPort() { return MappedLocalPort; }
	public void setMappedLocalPort(int port) { MappedLocalPort = port; }
	/**
	 * The IPInfoItem type of the address that last worked.
	 */
	public int getLastConnectType() { return LastConnectType; }
	public void setLastConnectType(int type) { LastConnectType = type; }
	/**
	 * The IPInfoItem type tried first when isRememberLoginFirstPriority(), or 4 for CloudLink.
	 */
	public int getLoginFirstPriority() { return LoginFirstPriority; }
	public void setLoginFirstPriority(int type) { LoginFirstPriority = type; }
	public boolean isRememberLoginFirstPriority() { return RememberLoginFirstPriority; }
	public void setRememberLoginFirstPriority(boolean remember) { RememberLoginFirstPriority = remember; }
	/**
	 * The IPInfoItem type the host is known to be, or 0 when not classified.
	 */
	public int getDuplicateHostInfoType() { return DuplicateHostInfoType; }
	/**
	 * True once the user has accepted this NAS's certificate.
	 */
	public boolean isSslCertificatePass() { return SslCertificatePass; }
	public void setSslCertificatePass(boolean pass) { SslCertificatePass = pass; }

	public HashMap<String, String> getLocalIP() { return LocalIP; }
	public void setLocalIP(HashMap<String, String> localIP) {
		LocalIP = localIP == null ? new HashMap<String, String>() : localIP;
	}

	/**
	 * "192.168.1.2,10.0.0.2," gives {192.168.1.2=192.168.1.2, 10.0.0.2=10.0.0.2}; empty parts are
	 * skipped.
	 */
	public HashMap<String, String> ConverStringToIPList(String commaList) {
		HashMap<String, String> list = new HashMap<String, String>();
		if (commaList == null)
			return list;
		for (String ip : commaList.split(",")) {
			ip = ip.trim();
			if (ip.length() > 0)
				list.put(ip, ip);
		}
		return list;
	}

	/**
	 * The addresses of the last probed connect list, in the order they were tried.
	 */
	public ArrayList<String> GetConnectList() { return ConnectList; }
	public void SetConnectList(ArrayList<String> list) {
		ConnectList = list == null ? new ArrayList<String>() : list;
	}
	public void CleanConnectList() { ConnectList = new ArrayList<String>(); }

	/**
	 * The addresses already tried since the last success, keyed and valued by address.
	 */
	public Map<String, String> GetAlreadytryList() { return AlreadyTryList; }
	public void AddAlreadyTryAddress(String addr) { AlreadyTryList.put(addr, addr); }
	public boolean IsAlreadyTry(String addr) { return AlreadyTryList.containsKey(addr); }
	public void CleanAlreadyConnectList() { AlreadyTryList.clear(); }
}
