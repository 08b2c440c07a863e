package com.server.auditor.ssh.client.app.passwordstrength;

import androidx.lifecycle.LiveData;

import com.server.auditor.ssh.client.models.SyncState;

/**
 * Source of SyncState observed through LiveData; Listener reports dismissal separately.
 */
public interface DataProvider {
    void refresh();

    LiveData<SyncState> getData();

    /** Stops following the stored account; the LiveData gets no further states. */
    void destroy();

    interface Listener {
        void onDismiss();
    }
}
