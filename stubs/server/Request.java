/*
 * Part of the stand-in for the NAS notes service (see NotesServer): one HTTP request with its
 * query, url-encoded or multipart/form-data fields, uploaded files and cookies, parsed by hand.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class Request {

	static final Charset UTF8 = Charset.forName("UTF-8");

	/** One uploaded file part. */
	static final class Upload {
		final String fileName;
		final String contentType;
		final byte[] data;

		Upload(String fileName, String contentType, byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	final HttpExchange exchange;
	final String method;
	final String path;
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
	final Map<String, String> cookies = new LinkedHashMap<String, String>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.method = exchange.getRequestMethod();
		this.path = exchange.getRequestURI().getRawPath();
		parseUrlEncoded(exchange.getRequestURI().getRawQuery());
		String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookieHeader != null) {
			for (String part : cookieHeader.split(";")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
				}
			}
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (body.length > 0) {
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, boundaryOf(type));
			} else {
				parseUrlEncoded(new String(body, UTF8));
			}
		}
	}

	String get(String name) {
		return params.get(name);
	}

	String get(String name, String fallback) {
		String v = params.get(name);
		return v == null ? fallback : v;
	}

	boolean has(String name) {
		return params.containsKey(name);
	}

	/** The integer value of a field, or fallback when it is missing or not a number. */
	int getInt(String name, int fallback) {
		String v = params.get(name);
		if (v == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The session id: the sid field, else the QNSID cookie. */
	String sid() {
		String sid = params.get("sid");
		if (sid == null || sid.length() == 0) {
			sid = cookies.get("QNSID");
		}
		return sid;
	}

	/** The first uploaded file, whatever its field name. */
	Upload firstFile() {
		return files.isEmpty() ? null : files.values().iterator().next();
	}

	private void parseUrlEncoded(String s) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static String boundaryOf(String contentType) {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring("boundary=".length());
				if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		return null;
	}

	/**
	 * Splits the body at "--boundary" lines. Each part has header lines, an empty line, then its
	 * bytes up to the CRLF before the next boundary. A part with a filename is a file.
	 */
	private void parseMultipart(byte[] body, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(UTF8);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipCrlf(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
			if (headerEnd >= 0 && headerEnd <= end) {
				String headers = new String(body, start, headerEnd - start, UTF8);
				byte[] data = new byte[end - (headerEnd + 4)];
				System.arraycopy(body, headerEnd + 4, data, 0, data.length);
				String name = null;
				String fileName = null;
				String type = null;
				for (String line : headers.split("\r\n")) {
					String lower = line.toLowerCase();
					if (lower.startsWith("content-disposition:")) {
						name = attribute(line, "name");
						fileName = attribute(line, "filename");
					} else if (lower.startsWith("content-type:")) {
						type = line.substring(line.indexOf(':') + 1).trim();
					}
				}
				if (name != null) {
					if (fileName != null) {
						files.put(name, new Upload(fileName, type, data));
					} else {
						params.put(name, new String(data, charsetOf(type)));
					}
				}
			}
			pos = next;
		}
	}

	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			int i = contentType.toLowerCase().indexOf("charset=");
			if (i >= 0) {
				try {
					return Charset.forName(contentType.substring(i + 8).replace("\"", "").trim());
				} catch (RuntimeException e) {
					// an unknown charset falls back to UTF-8
				}
			}
		}
		return UTF8;
	}

	/** The value of name="..." in a header line; null when absent. */
	private static String attribute(String line, String attr) {
		String key = attr + "=\"";
		int i = 0;
		while ((i = line.indexOf(key, i)) >= 0) {
			char before = i == 0 ? ' ' : line.charAt(i - 1);
			if (before == ' ' || before == ';') {
				int end = line.indexOf('"', i + key.length());
				return end < 0 ? null : line.substring(i + key.length(), end);
			}
			i += key.length();
		}
		return null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
			return i + 2;
		}
		return i;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
