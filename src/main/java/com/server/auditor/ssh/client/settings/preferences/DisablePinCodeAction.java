package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the current PIN was confirmed: the PIN is switched off.
 */
final class DisablePinCodeAction implements Runnable {
    private final SecurityPreferences preferences;

    DisablePinCodeAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.disablePinCode();
    }
}
