/*
 * Resets the fontTerminal preference to the first entry of the FontValues resource array whenever
 * the stored value is not one of that array's entries.
 */
package com.server.auditor.ssh.client.app.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.util.Arrays;
import java.util.List;

public class FontMigration implements PreferenceMigration {

    @Override
    public void migrate(SharedPreferences preferences) {
        Context app = TermiusApplication.getAppContext();
        Resources resources = app.getResources();
        List<String> fontValues = Arrays.asList(resources.getStringArray(R.array.FontValues));
        // A missing key defaults to the first entry, which the array always contains, so nothing
        // is written in that case.
        String value = preferences.getString("fontTerminal", fontValues.get(0));
        if (!fontValues.contains(value)) {
            preferences.edit().putString("fontTerminal", fontValues.get(0)).apply();
        }
    }
}
