/*
 * Captures the chosen timer value and its row when the confirmation is requested. Both are handed
 * to setPinTimerValue only when the action runs.
 */
package com.server.auditor.ssh.client.settings.preferences;

import androidx.preference.Preference;

/**
 * After the current lock was confirmed: the chosen lock timer is applied.
 */
final class PinTimerChangeAction implements Runnable {
    private final SecurityPreferences preferences;
    /**
     * This value is kept exactly as the row passed it. It is not checked or parsed here.
     */
    private final Object newValue;
    private final Preference preference;

    PinTimerChangeAction(SecurityPreferences preferences, Object newValue, Preference preference) {
        this.preferences = preferences;
        this.newValue = newValue;
        this.preference = preference;
    }

    @Override
    public void run() {
        preferences.setPinTimerValue(newValue, preference);
    }
}
