package com.zalratra.android.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Authorization header of the member calls.
 */
public class AuthUtils {

    /**
     * "Basic " + base64(user:password), without line breaks.
     */
    public static String basicAuthHeader(String user, String password) {
        String credentials = user + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
