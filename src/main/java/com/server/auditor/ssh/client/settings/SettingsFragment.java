package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.preferences.ConnectionPreferences;
import com.server.auditor.ssh.client.settings.preferences.SecurityPreferences;

/**
 * The settings section of the main screen: the security rows and the connection rows, each group
 * bound by its helper. The lock screens the security rows open answer here and go back to them.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SecurityPreferences.ActivityStarter {

    private SecurityPreferences securityPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        securityPreferences = new SecurityPreferences(requireActivity(),
                findPreference(getString(R.string.settings_key_security_category)));
        securityPreferences.setActivityStarter(this);
        securityPreferences.init();
        new ConnectionPreferences(requireActivity(),
                findPreference(getString(R.string.settings_key_connection_category))).init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        securityPreferences.onActivityResult(requestCode, resultCode, data);
    }
}
