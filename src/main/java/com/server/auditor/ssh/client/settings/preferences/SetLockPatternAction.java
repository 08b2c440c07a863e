package com.server.auditor.ssh.client.settings.preferences;

/**
 * After a new pattern was drawn from its row: the pattern row is on.
 */
final class SetLockPatternAction implements Runnable {
    private final SecurityPreferences preferences;

    SetLockPatternAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.onLockPatternSet();
    }
}
