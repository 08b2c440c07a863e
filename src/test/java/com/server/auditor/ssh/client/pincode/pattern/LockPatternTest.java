/*
 * Walks the lock pattern from setup to use. With the account set to Premium, the settings section
 * is opened from the main screen's drawer. The pattern preference then starts LockPatternActivity
 * to create a pattern: a three-dot stroke is rejected as too short, and 0-4-8-5 is drawn twice to
 * confirm it, after which the result checks the preference and the encoded pattern is stored. A
 * PIN screen built for a locked app hands off to the pattern screen in compare mode, where 0-4-8-7
 * is refused and 0-4-8-5 finishes it, clearing the locked entry. Strokes are made as touch events
 * by draw, and nextStarted finds a screen's intent among those started.
 */
package com.server.auditor.ssh.client.pincode.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

/** The lock pattern: set in the security settings, then it opens the locked app; a wrong one does not. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {
    /**
     * Secure-storage entry names, used as given: one holds the stored pattern, the other the
     * locked flag, whose value is the key followed by true or false.
     */
    private static final String LOCK_KEY = "70696E5F73637265656E5F6C6F636B5F636F6465";
    private static final String LOCKED_KEY = "6170705F6C6F636B6564";

    @Test
    public void patternSetInSettingsUnlocksAndAWrongPatternIsRefused() {
        // The account type is committed as Premium before the main screen is built; commit()
        // writes it synchronously.
        AppPreferences2.getInstance().getPreferences().edit().putString("account_type", "Premium").commit();

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity main = controller.get();
            NavigationView drawer = main.findViewById(R.id.navigation_view);
            // The drawer's settings action puts SettingsFragment into content_frame, where it is
            // looked up after idle().
            drawer.getMenu().performIdentifierAction(R.id.section_settings, 0);
            idle();
            SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            CheckBoxPreference patternRow = settings.findPreference(main.getString(R.string.settings_key_lockpattern));
            assertFalse(patternRow.isChecked());

            patternRow.performClick();
            // The preference click starts the pattern screen for a result, and its create action
            // is checked next.
            ShadowActivity.IntentForResult create = nextStarted(main, LockPatternActivity.class);
            assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());

            LockPatternActivity setup = Robolectric.buildActivity(LockPatternActivity.class, create.intent).setup().get();
            // Three dots are refused with the too-short message.
            draw(setup, 0, 1, 2);
            assertEquals(setup.getString(R.string.lock_pattern_too_short), message(setup));
            // The first valid stroke asks for confirmation, and drawing the same dots again
            // finishes the screen with RESULT_OK.
            draw(setup, 0, 4, 8, 5);
            assertEquals(setup.getString(R.string.lock_pattern_confirm), message(setup));
            draw(setup, 0, 4, 8, 5);
            assertTrue(setup.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

            // The setup result is handed to the main screen by hand; only after that are the
            // preference and the stored pattern checked.
            shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, null);
            idle();
            assertTrue(patternRow.isChecked());
            // The stored value equals encodeLockPattern of the dot digits in draw order, 0, 4, 8
            // and 5.
            assertEquals(HexUtils.encodeLockPattern("0485"), stored(LOCK_KEY));
        }

        // The locked app's PIN screen hands the unlock to the pattern screen.
        AppPreferences2.getInstance().getSecureStorage().write(LOCKED_KEY,
                (LOCKED_KEY + "true").getBytes(StandardCharsets.UTF_8));
        PinScreenActivity lock = Robolectric.buildActivity(PinScreenActivity.class,
                new Intent("pin_screen_action_enter")).setup().get();
        // Built for a locked app with a pattern set, the PIN screen starts the pattern screen in
        // compare mode.
        ShadowActivity.IntentForResult compare = nextStarted(lock, LockPatternActivity.class);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.intent.getAction());

        LockPatternActivity unlock = Robolectric.buildActivity(LockPatternActivity.class, compare.intent).setup().get();
        // A stroke differing only in its last dot is refused, and the screen stays open with the
        // wrong-pattern message.
        draw(unlock, 0, 4, 8, 7);
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.lock_pattern_wrong), message(unlock));
        draw(unlock, 0, 4, 8, 5);
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());

        // Passing the pattern result back to the PIN screen finishes it and rewrites the locked
        // entry as false.
        shadowOf(lock).receiveResult(compare.intent, Activity.RESULT_OK, null);
        assertTrue(lock.isFinishing());
        assertEquals(LOCKED_KEY + "false", stored(LOCKED_KEY));
    }

    /** The next activity started for a result that opens the screen (the ones started before it are passed). */
    public static ShadowActivity.IntentForResult nextStarted(Activity activity, Class<?> screen) {
        // Recorded for-result starts are taken in order, and those for other screens are
        // discarded.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null
                    && screen.getName().equals(started.intent.getComponent().getClassName())) {
                return started;
            }
        }
        // assertNotNull on null fails every time, so this reports the missing screen by its simple
        // name; the return after it is not reached.
        assertNotNull(screen.getSimpleName() + " not opened", null);
        return null;
    }

    /** One stroke through the given dots (0..8, row by row) of the screen's pattern grid. */
    private static void draw(LockPatternActivity activity, int... dots) {
        View grid = activity.findViewById(R.id.lock_pattern_view);
        // When no layout pass has sized the grid, it is measured and laid out at exactly 300 by
        // 300 px, so the cells have a width to aim at.
        if (grid.getWidth() == 0) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 300, 300);
        }
        // Each dot is the centre of its cell: at 300 px a cell is 100, so dot 5 sits at x =
        // 100*2+50 = 250 and y = 100*1+50 = 150.
        float cell = grid.getWidth() / 3f;
        long down = SystemClock.uptimeMillis();
        // The loop runs dots.length+1 times: DOWN on the first dot, MOVE through the rest, then UP
        // on the last dot, whose index Math.min clamps; for 0,4,8,5 that gives DOWN 0, MOVE 4,
        // MOVE 8, MOVE 5, UP 5.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time and step 10 ms apart, forming a single gesture; the
            // last argument is the meta state.
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action,
                    cell * (dot % 3) + cell / 2, cell * (dot / 3) + cell / 2, 0);
            grid.dispatchTouchEvent(event);
            // recycle returns the event to the pool once it has been dispatched.
            event.recycle();
        }
        // idle() lets the screen act on the finished stroke before its message is read.
        idle();
    }

    private static String message(LockPatternActivity activity) {
        return ((TextView) activity.findViewById(R.id.lock_pattern_message)).getText().toString();
    }

    /**
     * Reads an entry as UTF-8 text, with an empty byte array given to read as the default.
     */
    private static String stored(String key) {
        return new String(AppPreferences2.getInstance().getSecureStorage().read(key, new byte[0]),
                StandardCharsets.UTF_8);
    }
}
