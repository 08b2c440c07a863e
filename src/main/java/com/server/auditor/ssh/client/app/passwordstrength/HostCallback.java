/*
 * Callbacks for a host: selection by id, a result code with a state Bundle, a confirmation with
 * title and message, and closing. SessionCallback adds open, save, delete, rename and refresh.
 */
package com.server.auditor.ssh.client.app.passwordstrength;

import android.os.Bundle;

public interface HostCallback {
    void onSelected(String id);

    void onResult(int resultCode, Bundle state);

    void onConfirm(String title, String message);

    void onClose();

    interface SessionCallback {
        void onOpen();

        void onSave(String name, String hostname, String id);

        void onDelete(String id);

        void onRename(String id);

        void onRefresh();
    }
}
