package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbars for the screens' short messages, made on the given view; the caller shows them.
 */
public final class SnackbarFactory {

    private SnackbarFactory() {
    }

    public static Snackbar make(Activity activity, View view, int textRes, int duration) {
        return Snackbar.make(view, textRes, duration);
    }

    public static Snackbar makeText(Activity activity, View view, String text, int duration) {
        return Snackbar.make(view, text, duration);
    }
}
