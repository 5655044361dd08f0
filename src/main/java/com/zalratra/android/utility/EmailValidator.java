package com.zalratra.android.utility;

import android.util.Patterns;

public class EmailValidator {

    /**
     * True when the whole string is one e-mail address; null gives false.
     */
    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
