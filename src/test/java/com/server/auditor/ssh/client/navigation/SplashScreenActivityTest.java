/*
 * Starts SplashScreenActivity twice in one test and records, sorted, the class names of the
 * activities each run starts before it finishes. The first run opens the welcome screen along with
 * the main screen; the second run, with state left by the first, opens only the main screen.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.content.Intent;

import com.server.auditor.ssh.client.onboarding.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** Starts the splash screen and gives the screens it opens once the feature flags are ready (sorted). */
    private static List<String> launch() {
        // setup runs create, start and resume; idle then lets queued main-thread work, such as the
        // feature flags becoming ready, run.
        try (ActivityController<SplashScreenActivity> controller =
                     Robolectric.buildActivity(SplashScreenActivity.class).setup()) {
            idle();
            // The splash screen must close itself once it has started what follows.
            assertTrue(controller.get().isFinishing());
            List<String> started = new ArrayList<>();
            // Drains every started intent, since Robolectric keeps them in a queue.
            for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
                started.add(next.getComponent().getClassName());
            }
            // Sorting makes the comparison independent of the order the activities were started
            // in.
            Collections.sort(started);
            return started;
        }
    }

    @Test
    public void firstLaunchShowsTheWelcomeScreenOverTheMainScreenLaterOnesTheMainScreen() {
        // The first launch sees the welcome screen and the main screen; calling launch again shows
        // that the first run's state suppresses the welcome screen.
        assertEquals(Arrays.asList(SshNavigationDrawerActivity.class.getName(), WelcomeActivity.class.getName()),
                launch());
        assertEquals(Collections.singletonList(SshNavigationDrawerActivity.class.getName()), launch());
    }
}
