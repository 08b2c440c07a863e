/*
 * Brings stored preferences up to date by running, in array order, each migration step not yet
 * applied. It then returns the same preferences wrapped in SharedPreferencesWrapper.
 */
package com.server.auditor.ssh.client.app.migration;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.SharedPreferencesWrapper;

public final class PreferencesMigrator {
    /**
     * The array index is the version number: a stored version v means steps 0 to v-1 have run. New
     * steps must therefore be appended at the end, never inserted or reordered.
     */
    private static final PreferenceMigration[] migrations = new PreferenceMigration[]{
            new SyncedTimeMigration(),
            new CompressionLevelMigration(),
            new FontMigration(),
            new TerminalTabsMigration(),
            new BackspaceKeyMigration(),
            new CompressionDefaultMigration(),
            new PurchaseTestMigration(),
            new ApiMigration(),
            new FontPathMigration(),
            new MasterPasswordMigration(),
            new LegacyPreferenceMigration(),
            new ChoosePlanExperimentMigration(),
            new TimerValuesMigration()
    };

    public static AppPreferences migrate(AppPreferences preferences) {
        // A fresh install reads 0 and runs all 13 steps. A stored 9 runs indices 9 to 12,
        // MasterPasswordMigration through TimerValuesMigration, and then stores 13.
        int version = preferences.getInt("preferences_version", 0);
        if (version != migrations.length) {
            // Apply every migration not yet run, then store the new version
            for (int i = version; i < migrations.length; i++) {
                migrations[i].migrate(preferences);
            }
            preferences.edit().putInt("preferences_version", migrations.length).apply();
        }
        return new SharedPreferencesWrapper(preferences);
    }
}
