/*
 * Sends GET, form POST and multipart POST requests, each through a fresh HttpClient built by
 * createClient and closed once the body has been read. Every client shares the static cookie store
 * and reads sslPort at build time. Once that port is set, https requests with no port in the URL
 * go to it over a TLS socket made by SslFactory; otherwise the platform's default TLS setup is
 * used. execute turns each outcome into an HttpResponseResult, so callers check the status rather
 * than catch exceptions.
 */
package com.zendavel.qnote.api.util;

import android.util.Log;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.utility.ServerParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls of the API clients. All requests share one cookie store, so the session cookie the
 * server sets on login travels with every later request. Any failure before a reply (refused
 * connection, timeout, bad host) gives status -2 with the error text as content. Null parameter
 * values are skipped. Text is sent and read as UTF-8.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Milliseconds. createClient uses it three times over: as the connect timeout, the read
	 * timeout and the wait for a pooled connection.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Used when the caller passes true: language changes and metadata dumps can take long.
	 */
	private static final int LONG_TIMEOUT = 120000;

	/**
	 * The store is static while clients are made per call, so cookies outlive each client and are
	 * kept between requests.
	 */
	private static final BasicCookieStore cookieStore = new BasicCookieStore();

	/**
	 * https port of the NAS, set once the user chose SSL. The NAS certificate is then trusted as it
	 * is, since a NAS commonly serves a self-signed one.
	 */
	private static int sslPort = -1;

	/**
	 * An unparsable port is only logged and the earlier value stays. Any value of zero or below
	 * leaves the SSL path off, since every check asks for sslPort > 0.
	 */
	public static void setSSL_port(String port) {
		try {
			sslPort = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			Log.e(TAG, "bad ssl port: " + port);
		}
	}

	/**
	 * The session cookie from the shared store: the QNSID one when present, else the first one,
	 * else null.
	 */
	public static Cookie getCookie() {
		List<Cookie> cookies = cookieStore.getCookies();
		for (Cookie cookie : cookies) {
			if ("QNSID".equals(cookie.getName())) {
				return cookie;
			}
		}
		// With no cookie named QNSID, the first stored cookie is returned.
		return cookies.isEmpty() ? null : cookies.get(0);
	}

	public static HttpResponseResult doGET(String url) throws MalformedURLException {
		// The new URL is thrown away. It is built only so that a malformed address throws
		// MalformedURLException to the caller before any request is made.
		new URL(url);
		HttpGet get;
		try {
			// HttpGet throws IllegalArgumentException for a string that is not a valid URI, for
			// example one with a space. That becomes the connect-error result rather than an
			// exception.
			get = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			return new HttpResponseResult(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
		}
		return execute(get, TIMEOUT);
	}

	public static HttpResponseResult doPost(String url, HashMap<String, Object> params) {
		return doPost(url, params, false);
	}

	public static HttpResponseResult doPost(String url, HashMap<String, Object> params, boolean longTimeout) {
		HttpPost post;
		try {
			post = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			return new HttpResponseResult(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
		}
		// Entries with a null value are dropped, and a null map sends an empty form. For example,
		// {a=1, b=null} gives the body "a=1". The order of the fields follows HashMap iteration,
		// not the order in which they were put.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
				}
			}
		}
		// Encoding the pairs as UTF-8 makes non-ASCII values go out as UTF-8 percent escapes.
		post.setEntity(new UrlEncodedFormEntity(pairs, UTF_8));
		return execute(post, longTimeout ? LONG_TIMEOUT : TIMEOUT);
	}

	/**
	 * This does exactly what doPost does with the same arguments.
	 */
	public static HttpResponseResult doPostDumpMeta(String url, HashMap<String, Object> params, boolean longTimeout) {
		return doPost(url, params, longTimeout);
	}

	/**
	 * A File value becomes a file part, a ContentBody value is sent as given, and any other value
	 * becomes a UTF-8 text part.
	 */
	public static HttpResponseResult doMultiPartPost(String url, HashMap<String, Object> params) {
		HttpPost post;
		try {
			post = new HttpPost(url);
		} catch (IllegalArgumentException e) {
			return new HttpResponseResult(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Browser-compatible mode writes only the name and file name headers of each part. The
		// builder charset makes non-ASCII names go out as UTF-8.
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(UTF_8);
		ContentType text = ContentType.create("text/plain", UTF_8);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				if (value == null) {
					continue;
				}
				if (value instanceof File) {
					builder.addPart(entry.getKey(), new FileBody((File) value));
				} else if (value instanceof ContentBody) {
					builder.addPart(entry.getKey(), (ContentBody) value);
				} else {
					builder.addTextBody(entry.getKey(), value.toString(), text);
				}
			}
		}
		post.setEntity(builder.build());
		// Multipart posts always use the short timeout, because no long-timeout flag is offered
		// here.
		return execute(post, TIMEOUT);
	}

	/**
	 * HTTP error codes such as 404 come back with their own status and body. Only exceptions
	 * become the connect-error status, and that covers timeouts, refused connections, TLS
	 * handshake failures and the host-name mismatch from SslFactory.
	 */
	private static HttpResponseResult execute(HttpRequestBase request, int timeout) {
		CloseableHttpClient client = null;
		CloseableHttpResponse response = null;
		try {
			client = createClient(timeout);
			response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// The body is read in full before the finally block closes the response. With no
			// charset in the reply's Content-Type, UTF-8 is assumed.
			String content = entity != null ? EntityUtils.toString(entity, UTF_8) : "";
			return new HttpResponseResult(response.getStatusLine().getStatusCode(), content);
		} catch (Exception e) {
			Log.e(TAG, request.getURI() + ": " + e.toString());
			return new HttpResponseResult(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
		} finally {
			// Close errors are only logged, because the result has already been chosen by this
			// point.
			try {
				if (response != null) {
					response.close();
				}
				if (client != null) {
					client.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * sslPort is read on every call, so a change through setSSL_port takes effect from the next
	 * request. A positive port builds a TLS context around TrustAllManager and turns host checking
	 * off. Otherwise the default socket factory is used with host checking on.
	 */
	private static CloseableHttpClient createClient(int timeout) throws Exception {
		SSLSocketFactory sslFactory;
		if (sslPort > 0) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllManager() }, null);
			sslFactory = context.getSocketFactory();
		} else {
			sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new SslFactory(sslFactory, sslPort <= 0))
				.build();
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.build();
		// BasicHttpClientConnectionManager keeps a single connection, which is enough because each
		// client serves one request and is then closed.
		return HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultCookieStore(cookieStore)
				.setDefaultRequestConfig(config)
				.setSchemePortResolver(new DefaultSchemePortResolver() {
					@Override
					public int resolve(HttpHost host) throws UnsupportedSchemeException {
						if (host.getPort() <= 0 && sslPort > 0 && "https".equalsIgnoreCase(host.getSchemeName())) {
							return sslPort;
						}
						return super.resolve(host);
					}
				})
				.build();
	}

	private static class TrustAllManager implements X509TrustManager {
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
	}

	/**
	 * TLS sockets over the given factory; the host name is checked unless the NAS certificate is
	 * trusted as it is.
	 */
	private static class SslFactory implements LayeredConnectionSocketFactory {
		private final SSLSocketFactory factory;
		private final boolean verifyHost;

		SslFactory(SSLSocketFactory factory, boolean verifyHost) {
			this.factory = factory;
			this.verifyHost = verifyHost;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			// This returns a plain, unconnected socket, and TLS is layered on only after
			// connectSocket has connected it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket socket = sock != null ? sock : createSocket(context);
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed on, so the certificate is matched
			// against the name the caller used.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose set to true, closing the TLS socket also closes the plain socket
			// beneath it.
			SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
			// The handshake is run here so that the session and its certificate are ready before
			// the host name is checked.
			ssl.startHandshake();
			// On a mismatch the socket is closed and an IOException is thrown, which execute turns
			// into the connect-error status.
			if (verifyHost && !HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new IOException("host name does not match the certificate: " + target);
			}
			return ssl;
		}
	}
}
