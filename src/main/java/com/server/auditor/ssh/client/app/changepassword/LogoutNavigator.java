package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.navigation.SplashScreenActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * After the server has been told of a logout: the account is forgotten on this device (its key, plan,
 * synced rows, last-sync marker and end-to-end keys) and the app starts again from its first screen.
 */
public final class LogoutNavigator {

    private LogoutNavigator() {
    }

    public static void openStartScreen(Activity activity) {
        AppPreferences2.getInstance().setApiKey(null);
        AppPreferences2.getInstance().getPreferences().edit()
                .remove("key_account_plan_type").remove("key_account_user_type")
                .remove("key_account_period_from").remove("key_account_period_until")
                .remove("key_account_team_name").remove("key_account_team_owner")
                .remove("key_is_team_owner").remove(SyncServiceHelper.LAST_SYNC_NOW).remove("last_sync_datetime").apply();
        for (DbAdapterAbstract<?> adapter : App.getDatabase().getSyncedAdapters()) {
            adapter.remove(null);
        }
        AppPreferences2.cryptoConfig.clear();
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
