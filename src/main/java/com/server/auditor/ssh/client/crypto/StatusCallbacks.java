package com.server.auditor.ssh.client.crypto;

/**
 * Status callbacks of the key set-up.
 */
public final class StatusCallbacks {

    private StatusCallbacks() {
    }

    /**
     * Called with a message when the key set-up fails.
     */
    public interface StatusListener {
        void onStatus(String status);
    }
}
