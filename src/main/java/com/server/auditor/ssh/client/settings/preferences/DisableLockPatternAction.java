package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the current pattern was confirmed for a switch to a PIN: the pattern goes off and a new PIN is asked for.
 */
final class DisableLockPatternAction implements Runnable {
    private final SecurityPreferences preferences;

    DisableLockPatternAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.disableLockPattern();
        preferences.requestSetPinCode();
    }
}
