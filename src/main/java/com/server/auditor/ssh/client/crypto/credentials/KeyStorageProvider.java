/*
 * Creates a preference store backed by the shared-preferences file "termius_key_storage" of the
 * given context, wrapped in a SharedPreferencesWrapper.
 */
package com.server.auditor.ssh.client.crypto.credentials;

import android.content.Context;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.SharedPreferencesWrapper;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class KeyStorageProvider {

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new KeyStorageProvider.Companion(null);
    }

    public AppPreferences createStorage(Context context) {
        // MODE_PRIVATE limits the file to this app's user id.
        return new SharedPreferencesWrapper(context.getSharedPreferences("termius_key_storage", Context.MODE_PRIVATE));
    }
}
