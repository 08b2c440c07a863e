/*
 * Key-stored listener that TrialLoginActivity passes to key generation. When onKeyStored is
 * called, it runs finishLogin, which starts a full sync and closes the login screen.
 */
package com.server.auditor.ssh.client.onboarding;

import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks;

public final class TrialLoginKeyCallback implements KeyStoreCallbacks.KeyStoredListener {
    private final TrialLoginActivity activity;

    public TrialLoginKeyCallback(TrialLoginActivity trialLoginActivity) {
        this.activity = trialLoginActivity;
    }

    @Override
    public final void onKeyStored() {
        TrialLoginActivity.finishLogin(this.activity);
    }
}
