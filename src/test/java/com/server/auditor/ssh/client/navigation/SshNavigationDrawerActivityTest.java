package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    @Test
    public void mainScreenFollowsSyncAndFloatingMenu() {
        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            View progress = activity.findViewById(R.id.sync_progress);
            assertEquals(View.GONE, progress.getVisibility());

            AppPreferences2.getInstance().getSyncInProgress().setValue(true);
            assertEquals(View.VISIBLE, progress.getVisibility());
            AppPreferences2.getInstance().getSyncInProgress().setValue(false);
            assertEquals(View.GONE, progress.getVisibility());

            FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
            menu.setVisibility(View.VISIBLE);
            menu.open(false);
            shadowOf(Looper.getMainLooper()).idle();
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
            menu.close(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        }
    }
}
