package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Shows a menu resource as a popup at a view; the picked item goes to the listener.
 */
public class PopupMenuHelper {
    private final Context context;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    public PopupMenu show(int menuRes, View anchor, androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.inflate(menuRes);
        popupMenu.setOnMenuItemClickListener(listener::onMenuItemClick);
        popupMenu.show();
        return popupMenu;
    }
}
