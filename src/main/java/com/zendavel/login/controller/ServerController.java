package com.zendavel.login.controller;

import com.zendavel.login.vo.Server;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The servers the login has met in this process, by server ID. SessionManager merges the
 * addresses a login learnt (DDNS, WAN IP, LAN IPs, cloud name) into the stored record, and the
 * next login of the same server starts from them. One instance is registered with
 * CommonResource.setServerController when the app starts.
 */
public class ServerController {
	private final ConcurrentHashMap<String, Server> mServers = new ConcurrentHashMap<String, Server>();

	/**
	 * The stored server, or a new empty record with this ID when none is stored yet, so that a
	 * first login is recorded by updateServer. A null ID gives null.
	 */
	public Server getServer(String id) {
		if (id == null)
			return null;
		Server server = mServers.get(id);
		if (server == null) {
			server = new Server();
			server.setID(id);
		}
		return server;
	}

	public void updateServer(String id, Server server) {
		if (id != null && server != null)
			mServers.put(id, server);
	}
}
