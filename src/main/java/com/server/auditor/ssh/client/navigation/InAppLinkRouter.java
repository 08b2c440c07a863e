/*
 * Maps an in-app message link to a screen. route opens NewCryptoActivity and returns true only for
 * the exact migrate-to-new-crypto link while the new-crypto preference is enabled.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.navigation.notifications.newcrypto.NewCryptoActivity;

import kotlin.jvm.internal.Intrinsics;

public class InAppLinkRouter {
    private final InAppNotificationRouterActivity activity;

    public InAppLinkRouter(InAppNotificationRouterActivity inAppNotificationRouterActivity) {
        this.activity = inAppNotificationRouterActivity;
    }

    public final boolean route(String str) {
        // Intrinsics.areEqual is null-safe, so a null or different link returns false without
        // reading the preference. The preference is read again on every call.
        if (!Intrinsics.areEqual((Object) str, (Object) "termius-message://migrate-to-new-crypto") || !AppPreferences2.getInstance().isNewCryptoEnabled()) {
            return false;
        }
        Intent intent = new Intent(this.activity, NewCryptoActivity.class);
        this.activity.startActivity(intent);
        return true;
    }
}
