package com.server.auditor.ssh.client.utils.mergeissue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

/** The editors' confirm dialog: a group of that name is already there; save anyway? */
public final class DialogUtils {
    private DialogUtils() {
    }

    /** The listener hears the confirm only; cancel just closes the dialog. */
    public static void showConfirmDialog(Activity activity, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.hosts_group_exists_confirm)
                .setPositiveButton(R.string.hosts_save, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
