/*
 * Seeds terminal_tabs_settings when it is absent, choosing show_always on tablets and show_time
 * otherwise. An existing value is never overwritten.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

class TerminalTabsMigration implements PreferenceMigration {

    @Override
    public void migrate(SharedPreferences preferences) {
        if (!preferences.contains("terminal_tabs_settings")) {
            Context app = TermiusApplication.getAppContext();
            Resources resources = app.getResources();
            // isTablet is a boolean resource, so its value comes from the resource qualifiers that
            // match the device configuration when the migration runs.
            boolean isTablet = resources.getBoolean(R.bool.isTablet);
            if (isTablet) {
                preferences.edit()
                        .putString("terminal_tabs_settings", "show_always")
                        .apply();
            } else {
                preferences.edit()
                        .putString("terminal_tabs_settings", "show_time")
                        .apply();
            }
        }
    }
}
