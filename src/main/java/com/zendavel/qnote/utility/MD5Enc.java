package com.zendavel.qnote.utility;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text, as the server gives it for an encrypted page's code: 32 lower-case hex digits of
 * the digest of the UTF-8 bytes.
 */
public class MD5Enc {

	public static String getMD5Digest(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5Enc", e.toString());
			return "";
		}
	}
}
