/*
 * Encryption status listener that TrialLoginActivity passes to key generation. Each status string
 * it receives is shown through showLoginError, which also dismisses progress.
 */
package com.server.auditor.ssh.client.onboarding;

import com.server.auditor.ssh.client.crypto.EncryptionHelper;

public final class TrialLoginErrorCallback implements EncryptionHelper.StatusListener {
    private final TrialLoginActivity activity;

    public TrialLoginErrorCallback(TrialLoginActivity trialLoginActivity) {
        this.activity = trialLoginActivity;
    }

    @Override
    public final void onStatus(String str) {
        this.activity.showLoginError(str);
    }
}
