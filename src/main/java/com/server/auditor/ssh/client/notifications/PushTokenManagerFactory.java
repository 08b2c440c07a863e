/*
 * Hands out a new PushTokenManager on every call; the factory itself cannot be instantiated.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public final class PushTokenManagerFactory {
    private PushTokenManagerFactory() {
    }

    public static PushTokenManager create(Context context) {
        return new PushTokenManager();
    }
}
