/*
 * Checks an e-mail address against Android's built-in address pattern. A sandbox address must also
 * contain the tag.
 */
package com.briratec.app.util;

import android.util.Patterns;

public class EmailValidator {

    // Sandbox (test) accounts are tagged in the address: name+sandbox@host
    private static final String SANDBOX_TAG = "+sandbox@";

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidSandboxEmail(String email) {
        return isValidEmail(email) && email.toLowerCase().contains(SANDBOX_TAG);
    }
}
