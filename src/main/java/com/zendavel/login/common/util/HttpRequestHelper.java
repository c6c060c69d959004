package com.zendavel.login.common.util;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.login.vo.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Plain GET requests to a NAS. An https request trusts the NAS certificate as far as the server
 * record allows (Server.isSslCertificatePass).
 */
public class HttpRequestHelper {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * The reply body, or "" on any error.
	 */
	public static String get(String url, Session session) {
		return get(url, session == null ? null : session.getServer());
	}

	/**
	 * The reply body, or "" on any error.
	 */
	public static String get(String url, Server server) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection instanceof HttpsURLConnection) {
				CommonResource.setConnectionInfo((HttpsURLConnection) connection,
						server == null ? "" : server.getID(),
						server != null && server.isSslCertificatePass(), null);
			}
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				body.append(line).append("\n");
			}
			reader.close();
			return body.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
