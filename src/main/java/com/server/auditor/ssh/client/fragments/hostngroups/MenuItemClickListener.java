/*
 * Popup-menu listener that sends each clicked item, with the context captured at construction, to
 * HostMenuOnClickListener.onMenuItemSelected. It returns that result as whether the click was
 * consumed.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final HostMenuOnClickListener handler;
    private final Context context;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return this.handler.onMenuItemSelected(this.context, menuItem);
    }

    public MenuItemClickListener(HostMenuOnClickListener handler, Context context) {
        this.handler = handler;
        this.context = context;
    }
}
