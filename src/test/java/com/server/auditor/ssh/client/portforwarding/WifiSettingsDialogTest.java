/*
 * Checks both buttons of the no-network dialog on a bare activity, with no main screen or database
 * involved. The negative button is tried first, so that getNextStartedActivity, which takes the
 * recorded start off the queue, is still empty before the positive button starts the Wi-Fi
 * settings intent.
 */
package com.server.auditor.ssh.client.portforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The no-network dialog of port forwarding: its settings button opens the Wi-Fi settings, cancel opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsDialogTest {

    @Test
    public void settingsButtonOpensWifiSettings() {
        try (ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup()) {
            Activity activity = controller.get();

            new WifiSettingsDialog(activity).show().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs posted main-thread work, so any start the click schedules is recorded before
            // the check.
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());

            new WifiSettingsDialog(activity).show().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A fresh dialog is shown, because the first one was dismissed by its cancel button.
            idle();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }
}
