package com.server.auditor.ssh.client.synchronization.api;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Values of the app in the form that the sync API takes.
 */
public final class VariablesConverter {

    private VariablesConverter() {
    }

    /**
     * A colour scheme's name as the API keeps it: in lower case ("Monokai" gives "monokai", the name the terminal
     * knows it by). Null and empty names are left as they are.
     */
    public static String deconvertToAPIColorScheme(String colorScheme) {
        return TextUtils.isEmpty(colorScheme) ? colorScheme : colorScheme.toLowerCase(Locale.ENGLISH);
    }
}
