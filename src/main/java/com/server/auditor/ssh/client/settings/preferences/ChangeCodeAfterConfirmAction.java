package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the current lock was confirmed: the pattern is drawn anew.
 */
final class ChangeCodeAfterConfirmAction implements Runnable {
    private final SecurityPreferences preferences;

    ChangeCodeAfterConfirmAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.changeLockPattern();
    }
}
