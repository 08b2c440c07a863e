package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the current pattern was drawn again: the pattern is switched off.
 */
final class RemoveLockPatternAction implements Runnable {
    private final SecurityPreferences preferences;

    RemoveLockPatternAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.disableLockPattern();
    }
}
