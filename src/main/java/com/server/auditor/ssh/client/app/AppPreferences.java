package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;

/**
 * The app's preference file as the migrations, repositories and key storage see it. The one
 * preference store that holds it is AppPreferences2; getInstance() hands that out.
 */
public interface AppPreferences extends SharedPreferences {

    static AppPreferences2 getInstance() {
        return AppPreferences2.getInstance();
    }
}
