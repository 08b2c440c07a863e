package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.changepassword.LogoutNavigator;

/**
 * Asked before a logout that would lose changes not yet synced: log out anyway (the changes are
 * lost) or go back to the account screen, scrolled to its sync row ("scrollToTop").
 */
public class UnsyncedLogoutActivity extends AppCompatActivity {
    public static final String EXTRA_ACTION = "extra_action";
    public static final String ACTION_LOGOUT = "action_logout";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unsynced_logout_activity);
        findViewById(R.id.logout_anyway_button).setOnClickListener(v ->
                App.getInstance().getSyncServiceHelper().logout((status, data) -> {
                    if (!isFinishing()) {
                        LogoutNavigator.openStartScreen(this);
                        finish();
                    }
                }));
        findViewById(R.id.sync_first_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("scrollToTop", true));
            finish();
        });
    }
}
