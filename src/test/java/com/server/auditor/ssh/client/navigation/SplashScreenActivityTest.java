package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void splashOpensMainScreenOnceFeatureFlagsAreReady() {
        try (ActivityController<SplashScreenActivity> controller =
                     Robolectric.buildActivity(SplashScreenActivity.class).setup()) {
            idle();

            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(SshNavigationDrawerActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(controller.get().isFinishing());
        }
    }
}
