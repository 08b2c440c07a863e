package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;

import java.nio.charset.StandardCharsets;

/**
 * The device's push token sent along with the login: the one FcmTokenListener keeps in secure
 * storage when the main screen gets it (null before that).
 */
public class PushTokenManager {
    /** Where FcmTokenListener keeps the token in secure storage. */
    public static final String TOKEN_KEY = "66636D5F707573685F746F6B656E";

    private String token;

    public void refreshToken(Activity activity) {
        byte[] stored = AppPreferences2.getInstance().getSecureStorage().read(TOKEN_KEY, new byte[0]);
        token = stored.length == 0 ? null : new String(stored, StandardCharsets.UTF_8);
    }

    /** The kept token, read from storage when refreshToken has not run yet (the trial sign-in reads it at once). */
    public String getToken() {
        if (token == null) {
            refreshToken(null);
        }
        return token;
    }

    /** Sends the kept token to the signed-in account. */
    public void sendToken(Activity activity) {
        App.getInstance().sendFcmPushToken();
    }

    public void register(Activity activity) {
    }
}
