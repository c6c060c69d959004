// Stand-in for the maker's HTTPS helper: sets a connection's certificate and host-name checks.
// Checks are switched off only when the caller allows an untrusted server or sets verifier state 0.
package com.qnapcomm.util;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import android.content.Context;

public class HttpRequestSSLUtil {

	public static final int VERIFIER_STATE_NONE = 0;
	public static final int VERIFIER_STATE_DEFAULT = 1;

	private final Context mContext;
	private final String mServerId;
	private final boolean mAllowUntrusted;
	private int mVerifierState = VERIFIER_STATE_DEFAULT;

	public HttpRequestSSLUtil(Context context, String serverId, boolean allowUntrusted) {
		mContext = context;
		mServerId = serverId;
		mAllowUntrusted = allowUntrusted;
	}

	public void setVerifierState(int state) {
		mVerifierState = state;
	}

	public void setConnectionInfo(HttpsURLConnection connection) throws Exception {
		if (connection == null) {
			return;
		}
		if (!mAllowUntrusted && mVerifierState != VERIFIER_STATE_NONE) {
			return; // default platform checks stay in force
		}
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAll, new SecureRandom());
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
}
