package com.server.auditor.ssh.client.crypto.credentials;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

/**
 * One step of KeyStorageMigrator: moves or rewrites entries of the key-storage file (preferences)
 * and the old default preference file (legacyPreferences). The store is null where the device has
 * no Android KeyStore.
 */
public interface StorageMigration {
    void migrate(KeyStore store, AppPreferences preferences, AppPreferences legacyPreferences);
}
