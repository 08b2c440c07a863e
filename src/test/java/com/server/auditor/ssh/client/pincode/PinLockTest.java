/*
 * Checks the PIN lock shown when the main screen opens. startMainScreenWithPin writes a PIN of
 * 1234, a five-minute timer and an unlocked flag into secure storage. It then starts the main
 * screen and picks out the PinScreenActivity intent it launched. One test enters 1234 and sees the
 * lock screen finish with the locked entry set back to false. The other enters 9999 and sees the
 * try-again message while the screen stays open.
 */
package com.server.auditor.ssh.client.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * Secure-storage entry names, used as given; the locked entry's value is its own key followed
     * by true or false.
     */
    private static final String PIN_KEY = "70696E5F73637265656E5F696E74656E745F636F6465";
    private static final String TIMER_KEY = "70696E5F636F64655F74696D65";
    private static final String LOCKED_KEY = "6170705F6C6F636B6564";

    @Test
    public void mainScreenAfterTimeoutAsksForPinAndRightPinUnlocks() {
        Intent pinIntent = startMainScreenWithPin();

        try (ActivityController<PinScreenActivity> controller =
                     Robolectric.buildActivity(PinScreenActivity.class, pinIntent).setup()) {
            PinScreenActivity activity = controller.get();
            press(activity, R.id.buttonNumPin1, R.id.buttonNumPin2, R.id.buttonNumPin3, R.id.buttonNumPin4);

            assertTrue(activity.isFinishing());
            // The locked entry's value is the key text plus false, so this equality shows the
            // correct PIN cleared the lock.
            assertEquals(LOCKED_KEY + "false", new String(
                    storage().read(LOCKED_KEY, new byte[0]), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void wrongPinShowsErrorAndStaysLocked() {
        Intent pinIntent = startMainScreenWithPin();

        try (ActivityController<PinScreenActivity> controller =
                     Robolectric.buildActivity(PinScreenActivity.class, pinIntent).setup()) {
            PinScreenActivity activity = controller.get();
            press(activity, R.id.buttonNumPin9, R.id.buttonNumPin9, R.id.buttonNumPin9, R.id.buttonNumPin9);

            assertFalse(activity.isFinishing());
            // A wrong PIN leaves the screen open with the try-again text in its message view.
            assertEquals(activity.getString(R.string.try_again),
                    ((TextView) activity.findViewById(R.id.textInPinScreen)).getText().toString());
        }
    }

    /**
     * Stores PIN 1234 as the PIN screen stores it, with a 5-minute timer and no recorded use, then
     * starts the main screen and returns the intent of the lock screen it opened.
     */
    private static Intent startMainScreenWithPin() {
        SecureStorage storage = storage();
        // The PIN is written through encodePinCode, the encoding the PIN screen is expected to
        // compare the entered digits with.
        storage.write(PIN_KEY, HexUtils.encodePinCode("1234").getBytes(StandardCharsets.UTF_8));
        storage.write(TIMER_KEY, "5".getBytes(StandardCharsets.UTF_8));
        storage.write(LOCKED_KEY, (LOCKED_KEY + "false").getBytes(StandardCharsets.UTF_8));

        mainScreen();
        idle();

        Application application = RuntimeEnvironment.getApplication();
        Intent started;
        // The application's started intents are drained in order, passing any other screen, until
        // the PIN screen turns up.
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && PinScreenActivity.class.getName().equals(started.getComponent().getClassName())) {
                // The lock screen must be opened with the enter action, and the tests build it
                // from this same intent.
                assertEquals("pin_screen_action_enter", started.getAction());
                return started;
            }
        }
        // assertNotNull on null fails every time, so reaching this line reports that the lock
        // screen never opened; the return after it is not reached.
        assertNotNull("lock screen not opened", null);
        return null;
    }

    /**
     * Clicks each button in order and runs the looper once at the end, so the PIN is judged after
     * the last digit.
     */
    private static void press(PinScreenActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
        idle();
    }

    private static SecureStorage storage() {
        return AppPreferences2.getInstance().getSecureStorage();
    }
}
