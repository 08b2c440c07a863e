/*
 * Brings stored preferences up to date by running an ordered list of migrations, each once. The
 * index into the migrations array acts as the stored version. migrate reads "preferences_version"
 * from settings and runs every migration from that index to the end, against the key store and
 * both preference stores. It then records the array length as the new version. An appended
 * migration therefore runs once on the next call, while reordering or removing entries changes
 * which ones older stores skip.
 */
package com.server.auditor.ssh.client.crypto.credentials;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class KeyStorageMigrator {
    private final StorageMigration[] migrations;
    private final KeyStore keyStore;
    private final AppPreferences settings;
    private final AppPreferences secureSettings;

    public final void migrate() {
        // A missing version reads as 0, so a fresh store runs all five migrations. For example, a
        // stored 2 runs indexes 2, 3 and 4 and then writes 5.
        int start = this.settings.getInt("preferences_version", 0);
        if (start != this.migrations.length) {
            int end = this.migrations.length;
            for (int i = start; i < end; ++i) {
                StorageMigration item = this.migrations[i];
                item.migrate(this.keyStore, this.settings, this.secureSettings);
            }
            // This is written only after the loop finishes. If a migration throws, the version
            // stays unchanged and the same migrations run again on the next call.
            this.settings.edit().putInt("preferences_version", this.migrations.length).apply();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new KeyStorageMigrator.Companion(null);
    }

    public KeyStorageMigrator(KeyStore keyStore, AppPreferences settings, AppPreferences secureSettings) {
        this.keyStore = keyStore;
        this.settings = settings;
        this.secureSettings = secureSettings;
        this.migrations = new StorageMigration[]{new LegacyStorageMigration(), new TeamInfoMigration(), new PrefsKeyMigration(), new LockSettingsMigrator(), new PinLockMigration()};
    }
}
