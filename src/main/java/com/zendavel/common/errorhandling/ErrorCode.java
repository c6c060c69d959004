package com.zendavel.common.errorhandling;

/**
 * Error codes an ErrorHandlingContext carries after a login attempt, and the firmware version
 * check that gates the file-manager and qsync steps.
 */
public class ErrorCode {
	public static final int LOGIN_SUCCESS = 0;
	public static final int LOGIN_NO_NETWORK = 2;
	public static final int LOGIN_WRONG_USERNAME_OR_PASSWORD = 3;
	public static final int LOGIN_EMPTY_RESPONSE = 4;
	public static final int LOGIN_FILE_STATION_NOT_ENABLE_ADMIN = 13;
	public static final int LOGIN_FILE_STATION_NOT_ENABLE = 14;
	public static final int LOGIN_FILE_STATION_NO_PERMISSION = 15;
	public static final int LOGIN_SSL_CERTIFICATE_UNTRUSTED = 41;

	/**
	 * True when fwVersion is at least minVersion, compared number by number ("4.1.2" >= "4.0.0").
	 * Anything after the numbers of a part ("4.2.0 build 1234") is ignored. An empty or unreadable
	 * version gives false.
	 */
	public static boolean validNASFWversion(String minVersion, String fwVersion) {
		if (fwVersion == null || fwVersion.trim().length() == 0)
			return false;
		String[] min = minVersion.trim().split("\\.");
		String[] fw = fwVersion.trim().split("\\.");
		for (int i = 0; i < min.length; i++) {
			int m = leadingNumber(min[i]);
			int f = i < fw.length ? leadingNumber(fw[i]) : 0;
			if (f < 0)
				return false;
			if (f != m)
				return f > m;
		}
		return true;
	}

	private static int leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && Character.isDigit(part.charAt(end)))
			end++;
		if (end == 0)
			return -1;
		return Integer.parseInt(part.substring(0, end));
	}
}
