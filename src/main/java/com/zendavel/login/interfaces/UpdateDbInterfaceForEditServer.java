package com.zendavel.login.interfaces;

import java.util.HashMap;

/**
 * Saves or deletes one server's Settings row from the values of a server form.
 */
public interface UpdateDbInterfaceForEditServer {
	public void delete(int settingsId);

	/**
	 * Inserts the row when settingsId names none, else updates it; returns the row's id. args keys:
	 * oriServerName, oriServerHost, oriUsername, serverName, serverHost, userName, port,
	 * userPassword, useSSL, rememberPassword, formattedDate, ServerId, defaultPort, defaultPortSSL,
	 * webPort, defaultWebPort, defaultWebPortSSL, ServerModelName, auto_port_checkbox, lan_port,
	 * internet_port, host_used_port_type.
	 */
	public int insertUpdate(int settingsId, HashMap<String, String> args);

	/**
	 * True when the last insertUpdate inserted a new row.
	 */
	public boolean wasServerAdded();
}
