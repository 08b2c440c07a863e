package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

/**
 * The device's push token sent along with the login. Push messaging (Firebase Cloud Messaging) is
 * not part of this build, so the device has no token: getToken() is null and nothing is
 * registered.
 */
public class PushTokenManager {
    private String token;

    public void refreshToken(Activity activity) {
    }

    public String getToken() {
        return token;
    }

    public void sendToken(Activity activity) {
    }

    public void register(Activity activity) {
    }
}
