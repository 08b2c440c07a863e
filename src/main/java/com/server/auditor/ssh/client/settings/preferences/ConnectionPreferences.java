/*
 * Sets up the connection section of a settings screen. init looks up five preferences, fills their
 * summaries from shared preferences and attaches this object as a click or change listener.
 * Clicking either keep-alive entry opens an IntegerSettingDialog with a range and a default. The
 * change handler refreshes the keep-alive summaries through updateSummary, sets the OS-detect box
 * and stores the background timeout itself. init must run before either callback, because the
 * callbacks identify the sender by comparing it with the fields that init fills.
 */
package com.server.auditor.ssh.client.settings.preferences;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.settings.IntegerSettingDialog;
import com.server.auditor.ssh.client.settings.PreferencesFragmentBase;

public class ConnectionPreferences extends PreferencesFragmentBase implements
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * These fields are filled by init and are null before it runs; both callbacks tell preferences
     * apart by reference equality with them.
     */
    private Preference keepAliveIntervalPreference;
    private Preference keepAliveMaxCountPreference;
    private CheckBoxPreference detectOsPreference;
    private CheckBoxPreference parseHistoryPreference;
    private ListPreference backgroundTimeoutPreference;

    public ConnectionPreferences(Context context, PreferenceCategory preferenceCategory) {
        super(context, preferenceCategory);
    }

    private void initBackgroundTimeout() {
        backgroundTimeoutPreference = (ListPreference) findPreference(R.string.settings_key_background_timeout);
        // getEntry is the display label for the currently stored value, so the summary shows the
        // list label rather than the raw value string.
        backgroundTimeoutPreference.setSummary(backgroundTimeoutPreference.getEntry());
        backgroundTimeoutPreference.setOnPreferenceChangeListener(this);
    }

    private void initKeepAliveInterval() {
        keepAliveIntervalPreference = findPreference(R.string.settings_key_keep_alive_interval);
        // Reads the raw string under a literal key and falls back to "60"; for example, a stored
        // "30" gives the seconds format applied to "30". The summary reflects what is stored only
        // if the value is written under this same key.
        String intervalSeconds = sharedPreferences.getString("keep_alive_interval",
                String.valueOf(60));
        String summaryFormat = context.getString(R.string.settings_summary_format_seconds);
        keepAliveIntervalPreference.setSummary(String.format(summaryFormat, intervalSeconds));
        keepAliveIntervalPreference.setOnPreferenceClickListener(this);
    }

    private void initKeepAliveMaxCount() {
        keepAliveMaxCountPreference = findPreference(R.string.settings_key_keep_alive_max_count);
        // The fallback is "1", and the count is shown as is, without a unit format.
        String count = sharedPreferences.getString("keep_alive_max_count",
                String.valueOf(1));
        keepAliveMaxCountPreference.setSummary(count);
        keepAliveMaxCountPreference.setOnPreferenceClickListener(this);
    }

    private void initDetectOs() {
        detectOsPreference = (CheckBoxPreference) findPreference(R.string.settings_key_detect_os);
        detectOsPreference.setOnPreferenceChangeListener(this);
    }

    private void initParseHistory() {
        parseHistoryPreference = (CheckBoxPreference) findPreference(R.string.settings_key_parse_history);
        parseHistoryPreference.setOnPreferenceClickListener(this);
        // The entry stays in the category only with pro features; otherwise it is removed, though
        // its click listener has already been attached.
        if (AppPreferences2.getInstance().hasProFeatures()){
            preferenceCategory.addPreference(parseHistoryPreference);
        } else {
            preferenceCategory.removePreference(parseHistoryPreference);
        }
    }

    @Override
    public void init() {
        initKeepAliveInterval();
        initKeepAliveMaxCount();
        initDetectOs();
        initParseHistory();
        initBackgroundTimeout();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The keep-alive values go through updateSummary with a lower bound of 0 for the interval
        // and 1 for the count, and each uses its own summary format resource.
        if (preference == keepAliveIntervalPreference) {
            updateSummary(preference, newValue, 0, Integer.MAX_VALUE,
                    R.string.settings_summary_format_seconds);
        } else if (preference == keepAliveMaxCountPreference) {
            updateSummary(preference, newValue, 1, Integer.MAX_VALUE,
                    R.string.settings_summary_default);
        } else if (preference == detectOsPreference) {
            // The box is set explicitly because this method returns false, which keeps the library
            // from applying the new value itself.
            detectOsPreference.setChecked(((boolean) newValue));
        } else if (preference == backgroundTimeoutPreference) {
            // The value is written under the preference's own key and then mirrored into the
            // widget with setValue. That order lets getEntry on the following line return the
            // label for the new value rather than the old one.
            sharedPreferences
                    .edit()
                    .putString(
                            preference.getKey(),
                            (String) newValue
                    )
                    .apply();

            backgroundTimeoutPreference.setValue((String) newValue);

            preference.setSummary(backgroundTimeoutPreference.getEntry());
        }
        // Every branch returns false, so anything stored or shown comes from the branch itself and
        // not from the library.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        IntegerSettingDialog dialog;
        if (preference == keepAliveIntervalPreference) {
            // The dialog range is 1 to Integer.MAX_VALUE with a default of 60, which matches the
            // "60" fallback in initKeepAliveInterval.
            dialog = new IntegerSettingDialog(context, preference,
                    R.string.settings_seconds,
                    1, Integer.MAX_VALUE,
                    60);
            dialog.setListener(this);
            dialog.show();
        } else if (preference == keepAliveMaxCountPreference) {
            // The count dialog uses the same range with a default of 1, which matches the fallback
            // in initKeepAliveMaxCount.
            dialog = new IntegerSettingDialog(context, preference,
                    R.string.settings_tries,
                    1, Integer.MAX_VALUE,
                    1);
            dialog.setListener(this);
            dialog.show();
        }
        return false;
    }
}
