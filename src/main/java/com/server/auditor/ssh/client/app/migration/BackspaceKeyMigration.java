/*
 * Deletes the backspace_key preference with no check; removing an absent key leaves the
 * preferences unchanged.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class BackspaceKeyMigration implements PreferenceMigration {


    @Override
    public void migrate(SharedPreferences preferences) {
        preferences.edit().remove("backspace_key").apply();
    }
}
