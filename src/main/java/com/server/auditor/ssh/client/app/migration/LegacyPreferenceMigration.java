package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

/**
 * Step 10 of PreferencesMigrator. No caller or file in the app names a key this step changed, so
 * it changes nothing; it keeps its place so the stored version numbers of the later steps hold.
 */
final class LegacyPreferenceMigration implements PreferenceMigration {
    @Override
    public void migrate(SharedPreferences preferences) {
    }
}
