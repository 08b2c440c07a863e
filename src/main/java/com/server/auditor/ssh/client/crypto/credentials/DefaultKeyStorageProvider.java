/*
 * Builds the app-wide key-value store. createStorage wraps the default shared preferences of the
 * application context from TermiusApplication.getAppContext() in a SharedPreferencesWrapper, so
 * every call reaches the same underlying preferences.
 */
package com.server.auditor.ssh.client.crypto.credentials;

import android.content.Context;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.SharedPreferencesWrapper;
import com.server.auditor.ssh.client.app.TermiusApplication;

public final class DefaultKeyStorageProvider {

    public AppPreferences createStorage(Context context) {
        Context baseContext = TermiusApplication.getAppContext();
        return new SharedPreferencesWrapper(PreferenceManager.getDefaultSharedPreferences(baseContext));
    }
}
