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

    /**
     * Takes items downloaded from the server over to this device's keys: register() decrypts an
     * item with the first mapper (the keys the server's copy is under) and encrypts each value that
     * opened again with the second, in place, before its upload form is built; a value that does
     * not open is left as it is.
     */
    public static final class Callbacks {
        private final SyncModelMapper fromApi;
        private final SyncModelMapper toKeyStore;

        public Callbacks(SyncModelMapper fromApi, SyncModelMapper toKeyStore) {
            this.fromApi = fromApi;
            this.toKeyStore = toKeyStore;
        }

        public void register(Object item, Class<?> type) {
            fromApi.map(item, type, toKeyStore);
        }
    }
}
