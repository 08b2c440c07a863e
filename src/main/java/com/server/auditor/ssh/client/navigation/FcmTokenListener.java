/*
 * Handles the result of a Firebase instance-id request. A failed or empty result is dropped, and
 * an unchanged token is ignored. A new token is saved to secure storage and marked for resending
 * in preferences, and it is sent at once if a user is logged in.
 */
package com.server.auditor.ssh.client.navigation;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import kotlin.text.Charsets;

class FcmTokenListener implements OnCompleteListener<InstanceIdResult> {

    FcmTokenListener(SshNavigationDrawerActivity activity) {
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            return;
        }

        InstanceIdResult instanceIdResult;
        // Any throwable from getResult ends the handling without saving anything.
        try {
            instanceIdResult = task.getResult();
        } catch (Throwable throwable) {
            return;
        }

        if (instanceIdResult == null) {
            try {
                task.getException();
            } catch (Throwable ignored) {
            }
            return;
        }

        String token = instanceIdResult.getToken();
        SecureStorage secureStorageHelper = AppPreferences2.getInstance().getSecureStorage();
        byte[] emptyValue = new byte[0];
        String storedToken = new String(secureStorageHelper
            .read("66636D5F707573685F746F6B656E", emptyValue));

        // The stored bytes are compared as a string; an equal token leaves storage, the preference
        // flag and the send untouched.
        if (token.equals(storedToken)) {
            // Просто возвращаемся, ничего делать не надо
            return;
        }

        secureStorageHelper
            .write("66636D5F707573685F746F6B656E", token.getBytes(Charsets.UTF_8));
        // Set before the login check, so the resend flag is stored whether or not the send below
        // runs.
        AppPreferences2
            .getInstance()
            .getPreferences()
            .edit()
            .putBoolean("is_need_resend_fcm_push_token", true)
            .apply();

        if (AppPreferences2.getInstance().isLoggedIn()) {
            App.getInstance().sendFcmPushToken();
        }
    }
}
