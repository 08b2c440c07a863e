package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Sets the activity's theme from the theme index stored in the settings. The app ships one
     * theme, so every index gives it (without its action bar where the manifest theme has none).
     */
    public static void applyTheme(Activity activity, int themeIndex) {
        android.content.res.TypedArray attributes =
                activity.obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.windowActionBar});
        boolean hasActionBar = attributes.getBoolean(0, true);
        attributes.recycle();
        activity.setTheme(hasActionBar ? R.style.AppTheme : R.style.AppTheme_NoActionBar);
    }

    /**
     * The colour a theme attribute of the context points at.
     */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }

    /**
     * The resource (e.g. a drawable) a theme attribute of the context points at; 0 when it points at none.
     */
    public static int resolveAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    /**
     * Tints every menu icon with the toolbar colour, or with the action-mode colour when
     * actionMode is set.
     */
    public static void applyMenuTint(Menu menu, boolean actionMode) {
        int color = actionMode ? 0xDE000000 : 0xFFFFFFFF;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setTint(color);
                item.setIcon(icon);
            }
        }
    }
}
