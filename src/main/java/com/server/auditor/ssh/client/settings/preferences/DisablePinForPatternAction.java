package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the current PIN was confirmed for a switch to a pattern: a new pattern is asked for.
 */
final class DisablePinForPatternAction implements Runnable {
    private final SecurityPreferences preferences;

    DisablePinForPatternAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.requestSetLockPattern();
    }
}
