package com.server.auditor.ssh.client.settings.preferences;

/**
 * After a new PIN was set: the PIN row is on.
 */
final class SetPinCodeAction implements Runnable {
    private final SecurityPreferences preferences;

    SetPinCodeAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.onPinCodeSet();
    }
}
