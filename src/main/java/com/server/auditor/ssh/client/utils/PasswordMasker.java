package com.server.auditor.ssh.client.utils;

/**
 * Masks a secret for display: every character becomes '*'. Null stays null.
 */
public final class PasswordMasker {

    private PasswordMasker() {
    }

    public static String mask(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder masked = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }
}
