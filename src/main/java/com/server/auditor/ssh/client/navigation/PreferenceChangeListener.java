package com.server.auditor.ssh.client.navigation;

import android.content.SharedPreferences;

/**
 * Forwards every preference change, with its key, to the wrapped listener.
 */
final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final l.d0.c.p_2 listener;

    PreferenceChangeListener(l.d0.c.p_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        listener.a(sharedPreferences, key);
    }
}
