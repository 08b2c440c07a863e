package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Receives the result of a sync-service action: the HTTP status and a bundle with "bundle_action" and the
 * action's result keys.
 */
public interface SyncCallbackResultReceiver {
    void onServiceCallback(int statusCode, Bundle data);
}
