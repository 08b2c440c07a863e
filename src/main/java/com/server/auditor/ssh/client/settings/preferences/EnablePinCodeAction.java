package com.server.auditor.ssh.client.settings.preferences;

/**
 * After the PIN was set from its row: the PIN row is on.
 */
final class EnablePinCodeAction implements Runnable {
    private final SecurityPreferences preferences;

    EnablePinCodeAction(SecurityPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        preferences.onPinCodeSet();
    }
}
