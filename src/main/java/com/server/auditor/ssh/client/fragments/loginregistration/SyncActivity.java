/*
 * Shows a sync switch and leads from it into login and then trial login. refreshSyncState runs in
 * onCreate and again in onResume, so the switch follows the stored sync flag each time the screen
 * returns. The activity finishes once either screen reports result code 1.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SyncActivity extends TransparentStatusBarActivity {

    private Switch syncSwitch;
    private ConstraintLayout bottomLayout;

    private void refreshSyncState() {
        if (syncSwitch != null) {
            // With sync on, the switch is locked in the checked state and the bottom area stops
            // toggling it, so the login flow cannot start from here.
            if (AppPreferences2.getInstance().isSyncEnabled()) {
                syncSwitch.setChecked(true);
                syncSwitch.setClickable(false);
                bottomLayout.setOnClickListener(null);
            } else {
                syncSwitch.setChecked(false);
                syncSwitch.setClickable(true);
                syncSwitch.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Only the change from off to on acts; switching back off does
                                // nothing.
                                if (isChecked) {
                                    // Opens the login screen 250 ms after the switch turns on. The
                                    // task cancels its own timer first, so the timer thread ends
                                    // after this single run.
                                    final Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setAction("sa_action_registration_for_trial");
                                            intent.putExtra("future_type", 117);
                                            startActivityForResult(intent, 3);
                                        }
                                    }, 250);
                                }
                            }
                        });
                bottomLayout.setOnClickListener(new SyncClickListener(this));
            }
        }
    }

    public void toggleSwitch(View v) {
        // Flipping the checked state fires the switch's change listener just as a tap on the
        // switch would.
        syncSwitch.setChecked(!syncSwitch.isChecked());
    }

    @Override
    protected int getThemeId() {
        super.getThemeId();
        // Returns 1 whatever the superclass gives.
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3: login screen started from the switch, 4: trial login screen started below
        if (requestCode == 3 || requestCode == 4) {
            // Code 2 passes the returned name and password on to the trial login screen and marks
            // onboarding as done. It uses request code 4, so that screen's result comes back here
            // as well.
            if (resultCode == 2) {
                Intent intent = new Intent(SyncActivity.this, TrialLoginActivity.class);
                intent.putExtra(TrialLoginActivity.NAME_EXTRA, data.getStringExtra(TrialLoginActivity.NAME_EXTRA));
                intent.putExtra(TrialLoginActivity.PASSWORD_EXTRA, data.getStringExtra(TrialLoginActivity.PASSWORD_EXTRA));

                AppPreferences2.getInstance().getPreferences().edit().putBoolean(
                        WelcomeActivity.ONBOARDING_KEY,
                        true).apply();

                startActivityForResult(intent, 4);
            }

            // Result code 1 from either screen closes this activity; any other code leaves it
            // open.
            if (resultCode == 1) {
                finish();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        syncSwitch = findViewById(R.id.switch_sync);
        bottomLayout = findViewById(R.id.bottom_layout);
        refreshSyncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the sync flag when the user comes back, for example after a login has turned
        // sync on.
        refreshSyncState();
    }
}
