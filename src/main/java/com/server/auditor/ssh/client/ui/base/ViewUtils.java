package com.server.auditor.ssh.client.ui.base;

import android.util.TypedValue;
import android.view.View;

/**
 * Styling shared by the screens' content views.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Paints the view with the theme's background colour, so it does not show through to the window.
     */
    public static void applyStyle(View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)) {
            view.setBackgroundColor(value.data);
        }
    }
}
