package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

/**
 * Account helpers shared by the screens that change or end the signed-in session.
 */
public final class ChangePasswordUtils {

    private ChangePasswordUtils() {
    }

    /**
     * Ends the session: the server is told (in the background, best effort), the account is
     * forgotten on this device and the app starts again from its first screen (LogoutNavigator).
     */
    public static void logout(Activity activity) {
        final ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        if (apiKey != null) {
            new Thread(() -> {
                try {
                    RetrofitHelper.getAuthSyncRestInterface(apiKey).logout().execute();
                } catch (Exception ignored) {
                    // The key is already gone here; the server drops it on its own later.
                }
            }, "logout").start();
        }
        LogoutNavigator.openStartScreen(activity);
        activity.finish();
    }

    /** A PIN or a lock pattern guards the app (an entry other than its "disabled" marker is stored). */
    public static boolean isPasscodeEnabled(Activity activity) {
        byte[] disabledPin = HexUtils.encodePinCode("disabled_pin_code").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] pin = AppPreferences2.getInstance().getSecureStorage().read("70696E5F73637265656E5F696E74656E745F636F6465", disabledPin);
        return !java.util.Arrays.equals(pin, disabledPin) || isPatternEnabled(activity);
    }

    /** A lock pattern guards the app. */
    public static boolean isPatternEnabled(Activity activity) {
        byte[] disabledLock = HexUtils.encodeLockPattern("disabled_lock_pattern").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] lock = AppPreferences2.getInstance().getSecureStorage().read("70696E5F73637265656E5F6C6F636B5F636F6465", disabledLock);
        return !java.util.Arrays.equals(lock, disabledLock);
    }
}
