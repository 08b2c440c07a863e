/*
 * Wraps an indeterminate, cancelable ProgressDialog showing the given message, and a user cancel
 * calls the listener.
 */
package com.server.auditor.ssh.client.connectivity.progress;

import android.app.ProgressDialog;
import android.content.Context;

/** "Connecting to …" shown while a session opens; cancelling it tells the listener. */
public class ConnectionProgressDialog {

    public interface CancelListener {
        void onCancel();
    }

    private final ProgressDialog mDialog;

    public ConnectionProgressDialog(Context context, String message, final CancelListener cancelListener) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(true);
        // Fires on back press or cancel(), not on dismiss(), so closing through dismiss below
        // never tells the listener.
        mDialog.setOnCancelListener(dialog -> cancelListener.onCancel());
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        // Makes dismiss harmless when the dialog was never shown or is already closed.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }
}
