/*
 * Contract for one in-place preference rewrite step; PreferencesMigrator runs the steps in order.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.SharedPreferences;

interface PreferenceMigration {
    void migrate(SharedPreferences preferences);
}
