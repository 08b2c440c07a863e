/*
 * Drops the bulk sync timestamp key if present; the contains check only skips an empty editor
 * commit.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

public class SyncedTimeMigration implements PreferenceMigration {

    @Override
    public void migrate(SharedPreferences preferences) {
        if (preferences.contains("Last Synced Time for bulk")) {
            preferences.edit().remove("Last Synced Time for bulk").apply();
        }
    }
}
