/*
 * Tints a toolbar's title text with one colour, and its navigation and overflow icons too when
 * present, drawing the colour over each icon with SRC_ATOP.
 */
package com.server.auditor.ssh.client.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;

/**
 * Colours a toolbar's title and icons.
 */
public final class ToolbarUtils {
    private ToolbarUtils() {
    }

    public static void tint(Toolbar toolbar, int color) {
        toolbar.setTitleTextColor(color);
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // mutate() gives the icon its own state, so the colour filter does not reach other
            // users of the same drawable resource.
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            overflowIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void tintToolbar(Toolbar toolbar, int color) {
        tint(toolbar, color);
    }
}
