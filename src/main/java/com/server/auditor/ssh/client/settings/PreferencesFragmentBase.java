package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

/**
 * One group of rows of the settings screen: its rows are looked up in its category by key, and
 * read from and written to the app's default preferences, where the settings screen keeps them.
 */
public abstract class PreferencesFragmentBase {

    protected final Context context;
    protected final SharedPreferences sharedPreferences;
    protected final PreferenceCategory preferenceCategory;

    public PreferencesFragmentBase(Context context, PreferenceCategory preferenceCategory) {
        this.context = context;
        this.preferenceCategory = preferenceCategory;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected Preference findPreference(int keyRes) {
        return preferenceCategory.findPreference(context.getString(keyRes));
    }

    /**
     * Shows an integer value in the row's summary through the given format, the value held to
     * min..max; a value that is not a number leaves the summary as it is.
     */
    protected void updateSummary(Preference preference, Object newValue, int min, int max, int formatRes) {
        int value;
        try {
            value = Integer.parseInt(String.valueOf(newValue).trim());
        } catch (NumberFormatException e) {
            return;
        }
        value = Math.max(min, Math.min(max, value));
        preference.setSummary(String.format(context.getString(formatRes), String.valueOf(value)));
    }

    public abstract void init();
}
