package com.zendavel.common.qtshttpapi.util;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Encoding of the password for the login request. The server decodes it again, so this is a
 * transport form, not a hash: Base64 of the UTF-8 bytes, on one line.
 */
public class PasswordEncode {

    public static String ezEncode(String password) {
        if (password == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(password.getBytes(Charset.forName("UTF-8")));
    }
}
