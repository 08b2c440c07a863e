/*
 * Pairs each kind of list row with two drawables: one for a normal row and one for a host with no
 * open session. fromOsModelType picks a host's icon from its operating system.
 */
package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.OsModelType;

/** The icon of a list row: a group, a shared group or a host (by its operating system). */
public enum ItemIcon {
    /**
     * Groups have no session state, so both of their drawables are the same.
     */
    GROUP(R.drawable.ic_item_group, R.drawable.ic_item_group),
    SHARED_GROUP(R.drawable.ic_item_shared_group, R.drawable.ic_item_shared_group),
    HOST(R.drawable.ic_item_host, R.drawable.ic_item_host_inactive),
    LINUX(R.drawable.ic_item_host_linux, R.drawable.ic_item_host_inactive),
    WINDOWS(R.drawable.ic_item_host_windows, R.drawable.ic_item_host_inactive),
    APPLE(R.drawable.ic_item_host_apple, R.drawable.ic_item_host_inactive);

    private final int drawableRes;
    private final int inactiveDrawableRes;

    ItemIcon(int drawableRes, int inactiveDrawableRes) {
        this.drawableRes = drawableRes;
        this.inactiveDrawableRes = inactiveDrawableRes;
    }

    /**
     * Null and none give the plain HOST icon, windows gives WINDOWS, and macos gives APPLE. Every
     * other OsModelType value falls to LINUX.
     */
    public static ItemIcon fromOsModelType(OsModelType type) {
        if (type == null) {
            return HOST;
        }
        switch (type) {
            case none:
                return HOST;
            case windows:
                return WINDOWS;
            case macos:
                return APPLE;
            default:
                return LINUX;
        }
    }

    public Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /** The icon of a host with no open session. */
    public Drawable getInactiveDrawable(Context context) {
        return ContextCompat.getDrawable(context, inactiveDrawableRes);
    }
}
