package com.server.auditor.ssh.client.settings.preferences;

/**
 * After a new pattern was drawn in place of the PIN: the PIN goes off and the pattern row is on.
 */
final class StartLockPatternSetupAction implements Runnable {
    private final SecurityPreferences preferences;

    StartLockPatternSetupAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.switchToLockPattern();
    }
}
