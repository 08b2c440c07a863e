package com.server.auditor.ssh.client.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;

/**
 * Tells that the edited item has changes not synced yet (the editors' unsynced-data menu item
 * opens it).
 */
public class UnsyncedDataDialog {
    private final Activity activity;
    private final String title;
    private final MenuItem item;

    public UnsyncedDataDialog(Activity activity, String title, MenuItem item) {
        this.activity = activity;
        this.title = title;
        this.item = item;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(R.string.hosts_unsynced_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
