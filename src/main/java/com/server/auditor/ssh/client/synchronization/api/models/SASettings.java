package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

/**
 * The account's sync settings, made whenever they change (after sign-in, from the profile's sync
 * dialog, from the security settings): a choice to sync keys and passwords made in the profile's
 * dialog ("use_sync_keys_and_passwords") is taken into the sync-identities setting that the sync
 * reads.
 */
public class SASettings {

    private static final String USE_SYNC_KEYS_AND_PASSWORDS = "use_sync_keys_and_passwords";

    public SASettings(Context context) {
        SharedPreferences preferences = AppPreferences2.getInstance().getPreferences();
        if (preferences.contains(USE_SYNC_KEYS_AND_PASSWORDS)) {
            preferences.edit()
                    .putBoolean(context.getString(R.string.settings_key_sync_identities),
                            preferences.getBoolean(USE_SYNC_KEYS_AND_PASSWORDS, false))
                    .remove(USE_SYNC_KEYS_AND_PASSWORDS)
                    .apply();
        }
    }
}
