package com.server.auditor.ssh.client.crypto.keystore;

import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks;

/**
 * A key-stored listener that callers subclass anonymously.
 */
public abstract class KeyStorePasswordSetupListener implements KeyStoreCallbacks.KeyStoredListener {

    @Override
    public abstract void onKeyStored();
}
