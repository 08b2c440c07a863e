package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.migration.PreferencesMigrator;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * The app's one preference store: the default preference file, brought up to date by
 * PreferencesMigrator when it is first opened.
 */
public final class AppPreferences2 {
    private static AppPreferences2 instance;

    private final AppPreferences preferences;
    private final MutableLiveData<Boolean> syncInProgress = new MutableLiveData<>(false);

    private AppPreferences2(Context context) {
        preferences = PreferencesMigrator.migrate(
                new SharedPreferencesWrapper(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    /**
     * Opens the store for the starting application, running the pending migrations.
     */
    static synchronized void open(Context context) {
        instance = new AppPreferences2(context);
    }

    public static synchronized AppPreferences2 getInstance() {
        if (instance == null) {
            open(TermiusApplication.getAppContext());
        }
        return instance;
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * Whether a sync with the server is running now.
     */
    public MutableLiveData<Boolean> getSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Index of the app theme picked in the settings; 0 is the light theme.
     */
    public int getThemeId() {
        try {
            return Integer.parseInt(preferences.getString("app_theme", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isSwitchHotkeysEnabled() {
        return preferences.getBoolean("switch_hotkeys", false);
    }

    public boolean isNewCryptoEnabled() {
        return preferences.getBoolean("new_crypto_enabled", false);
    }

    /**
     * The signed-in account's key (username and authorization), or null when signed out.
     */
    public ApiKey getApiKey() {
        String json = preferences.getString("api_key", null);
        return json == null ? null : new Gson().fromJson(json, ApiKey.class);
    }

    /**
     * Keeps the key the server gave at sign-in; null signs out.
     */
    public void saveApiKey(ApiKey apiKey) {
        if (apiKey == null) {
            preferences.edit().remove("api_key").apply();
        } else {
            preferences.edit().putString("api_key", new Gson().toJson(apiKey)).apply();
        }
    }
}
