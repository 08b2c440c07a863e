/*
 * Adapts a Kotlin two-argument function into a SharedPreferences change listener, passing the
 * preferences and the changed key to it unchanged.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.SharedPreferences;

final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final kotlin.jvm.functions.Function2 listener;

    PreferenceChangeListener(kotlin.jvm.functions.Function2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        listener.invoke(sharedPreferences, key);
    }
}
