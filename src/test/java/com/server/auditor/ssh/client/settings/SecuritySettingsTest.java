/*
 * Opens the settings section through the navigation drawer and drives its preference rows the way
 * a user would. The pin test follows the set-code flow across activities. The row starts the pin
 * screen for a result, the test builds that screen from the captured intent and enters the same
 * four digits twice, then hands the result back to the main screen and reads the stored code from
 * secure storage. The connection test edits the keep-alive interval through its dialog, including
 * a refused zero, and sets the background timeout through its change listener, then checks both
 * summaries and the values kept in shared preferences.
 */
package com.server.auditor.ssh.client.settings;

import static com.server.auditor.ssh.client.pincode.pattern.LockPatternTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** The settings section of the main screen: its security rows and its connection rows. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsTest {
    /**
     * Secure storage key under which the test reads back the stored pin.
     */
    private static final String PIN_KEY = "70696E5F73637265656E5F696E74656E745F636F6465";

    @Test
    public void pinRowSetsAPinAndThePatternRowStaysGatedWithoutPro() {
        try (ActivityController<SshNavigationDrawerActivity> controller = openSettings()) {
            SshNavigationDrawerActivity main = controller.get();
            SettingsFragment settings = settings(main);
            CheckBoxPreference pinRow = settings.findPreference(main.getString(R.string.settings_key_pin_code));
            // On a fresh install no pin is set, so the row starts unchecked.
            assertFalse(pinRow.isChecked());

            pinRow.performClick();
            // The click starts the pin screen for a result; the captured intent is needed both to
            // build that screen and to hand its result back.
            ShadowActivity.IntentForResult set = nextStarted(main, PinScreenActivity.class);
            assertEquals("pin_screen_action_set_code", set.intent.getAction());
            PinScreenActivity pinScreen = Robolectric.buildActivity(PinScreenActivity.class, set.intent).setup().get();
            // The pin screen takes the code and then its confirmation, so the same four buttons
            // are pressed twice; matching entries make the screen finish.
            press(pinScreen, R.id.buttonNumPin2, R.id.buttonNumPin5, R.id.buttonNumPin8, R.id.buttonNumPin0);
            press(pinScreen, R.id.buttonNumPin2, R.id.buttonNumPin5, R.id.buttonNumPin8, R.id.buttonNumPin0);
            assertTrue(pinScreen.isFinishing());
            // Robolectric does not pass results between activities by itself, so the pin screen's
            // result code is delivered to the main screen by hand, with the original intent.
            shadowOf(main).receiveResult(set.intent, shadowOf(pinScreen).getResultCode(), null);
            idle();

            assertTrue(pinRow.isChecked());
            // The stored bytes, read as UTF-8, must equal the HexUtils encoding of the entered
            // digits 2580; the empty array is only the fallback for a missing key.
            assertEquals(HexUtils.encodePinCode("2580"), new String(
                    AppPreferences2.getInstance().getSecureStorage().read(PIN_KEY, new byte[0]), StandardCharsets.UTF_8));
            // The pin timer row must be present once a pin has been set.
            assertNotNull(settings.findPreference(main.getString(R.string.settings_key_pin_code_timer)));

            // The pattern is a Pro feature: on the free plan its row opens the Pro screen instead.
            CheckBoxPreference patternRow = settings.findPreference(main.getString(R.string.settings_key_lockpattern));
            patternRow.performClick();
            ShadowActivity.IntentForResult pro = nextStarted(main, OnboardingActivity.class);
            // The test expects the upgrade screen to be started with request code 112, and the
            // pattern row staying unchecked shows that the click did not turn the pattern on.
            assertEquals(112, pro.requestCode);
            assertFalse(patternRow.isChecked());
        }
    }

    @Test
    public void connectionRowsStoreWhatTheSessionsRead() {
        try (ActivityController<SshNavigationDrawerActivity> controller = openSettings()) {
            SshNavigationDrawerActivity main = controller.get();
            SettingsFragment settings = settings(main);

            Preference interval = settings.findPreference(main.getString(R.string.settings_key_keep_alive_interval));
            // Before any edit, the summary shows the default interval.
            assertEquals("60 seconds", interval.getSummary().toString());
            interval.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText input = editText(dialog.getWindow().getDecorView());
            // Zero is refused: after confirming, the summary still reads 60 seconds.
            input.setText("0");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals("60 seconds", interval.getSummary().toString());

            interval.performClick();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            editText(dialog.getWindow().getDecorView()).setText("25");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs pending main-thread work before the summary and the stored interval are read.
            idle();
            assertEquals("25 seconds", interval.getSummary().toString());
            // A new KeepAliveSettings built on the app preferences must return 25, so the dialog
            // value reached the store that sessions read.
            assertEquals(25, new KeepAliveSettings(AppPreferences2.getInstance().getPreferences()).getInterval());

            androidx.preference.ListPreference timeout =
                    settings.findPreference(main.getString(R.string.settings_key_background_timeout));
            // callChangeListener calls the listener without opening the list dialog, so storing
            // the value is the listener's own work; 300 seconds shows as 5 minutes, and the -1
            // fallback appears only if nothing was written under timeClosing.
            timeout.callChangeListener("300");
            assertEquals("5 minutes", timeout.getSummary().toString());
            assertEquals("300", AppPreferences2.getInstance().getPreferences().getString("timeClosing", "-1"));
        }
    }

    /**
     * Opens the main screen and selects the settings item in the drawer menu; idle lets the
     * fragment transaction commit, so settings() can find the fragment in the content frame.
     */
    private static ActivityController<SshNavigationDrawerActivity> openSettings() {
        ActivityController<SshNavigationDrawerActivity> controller = mainScreen();
        NavigationView drawer = controller.get().findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.section_settings, 0);
        idle();
        return controller;
    }

    /**
     * Returns whatever fragment fills the content frame; the cast throws if settings is not the
     * section on screen.
     */
    private static SettingsFragment settings(SshNavigationDrawerActivity main) {
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search of a view tree that returns the first EditText it meets, or null when the
     * tree has none; this finds the dialog input without relying on its id.
     */
    private static EditText editText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the keypad buttons in the given order, then runs the main looper once, so the screen
     * reacts to the whole entry.
     */
    private static void press(PinScreenActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        idle();
    }
}
