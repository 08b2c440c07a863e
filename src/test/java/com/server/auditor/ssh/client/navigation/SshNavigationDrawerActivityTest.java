/*
 * Checks the main screen built by mainScreen. The first test follows the shared sync-in-progress
 * value in the progress bar and locks the drawer while the floating action menu is open. The
 * second sends Ctrl key chords to switch sections and show the hotkey dialog. The third lists the
 * drawer's visible sections and opens Snippets as a fragment and Account as a separate activity.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.google.android.material.navigation.NavigationView;

@RunWith(RobolectricTestRunner.class)
public class SshNavigationDrawerActivityTest {

    @Test
    public void mainScreenFollowsSyncAndFloatingMenu() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            View progress = activity.findViewById(R.id.sync_progress);
            // No sync runs at start, so the progress bar is hidden.
            assertEquals(View.GONE, progress.getVisibility());

            // The progress bar follows the value at once, with no idle between set and check.
            AppPreferences2.getInstance().getSyncInProgress().setValue(true);
            assertEquals(View.VISIBLE, progress.getVisibility());
            AppPreferences2.getInstance().getSyncInProgress().setValue(false);
            assertEquals(View.GONE, progress.getVisibility());

            FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
            // The menu is made visible first so that opening it acts as a user's tap would.
            menu.setVisibility(View.VISIBLE);
            menu.open(false);
            idle();
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // While the floating menu is open, the left drawer is locked shut, and it unlocks when
            // the menu closes.
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
            menu.close(false);
            idle();
            assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
        }
    }

    @Test
    public void ctrlShortcutsSwitchSectionsAndShowTheHotkeysList() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            // Ctrl+2 on key up is handled, returning true, and switches to Snippets.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_2, 0,
                    KeyEvent.META_CTRL_ON)));
            idle();
            // Each shortcut shows a toast naming its target.
            assertEquals("Switch to Snippets", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                    instanceof com.server.auditor.ssh.client.fragments.snippets.SnippetsListFragment);
            assertEquals("Snippets", String.valueOf(activity.getTitle()));

            // Without the modifier a key is no shortcut.
            int toasts = ShadowToast.shownToastCount();
            // A plain T is not consumed, and the unchanged toast count shows no shortcut ran.
            assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_T, 0, 0)));
            assertEquals(toasts, ShadowToast.shownToastCount());

            // Ctrl+slash opens the hotkeys dialog, whose meta column shows the modifier name.
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SLASH, 0,
                    KeyEvent.META_CTRL_ON));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("CTRL", ((TextView) dialog.findViewById(R.id.hotkey_meta_13)).getText().toString());
        }
    }

    @Test
    public void drawerOffersTheSectionsThatHaveAScreenAndOpensThem() {
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            NavigationView navigationView = activity.findViewById(R.id.navigation_view);
            java.util.List<String> offered = new java.util.ArrayList<>();
            // Only visible menu items are collected, in menu order.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                MenuItem item = navigationView.getMenu().getItem(i);
                if (item.isVisible()) {
                    offered.add(String.valueOf(item.getTitle()));
                }
            }
            // The visible sections and their order must match exactly.
            assertEquals(java.util.Arrays.asList("Hosts", "Snippets", "Port Forwarding", "Terminals", "SFTP", "Notifications", "Settings", "Account"), offered);
            // The main screen opens on the hosts and groups list.
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                    instanceof com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment);

            // A drawer section replaces the content frame and updates the title.
            navigationView.getMenu().performIdentifierAction(R.id.section_snippets, 0);
            idle();
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                    instanceof com.server.auditor.ssh.client.fragments.snippets.SnippetsListFragment);
            assertEquals("Snippets", String.valueOf(activity.getTitle()));

            // Account is not a fragment: it starts UserProfileActivity instead.
            navigationView.getMenu().performIdentifierAction(R.id.section_account, 0);
            assertEquals(com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
