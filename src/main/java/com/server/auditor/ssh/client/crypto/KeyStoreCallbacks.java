package com.server.auditor.ssh.client.crypto;

/**
 * Callbacks of the key set-up (EncryptionHelper.generateEncryption and reGenerateEncryption).
 */
public final class KeyStoreCallbacks {

    private KeyStoreCallbacks() {
    }

    /**
     * Called once the account's keys are stored on the device.
     */
    public interface KeyStoredListener {
        void onKeyStored();
    }
}
