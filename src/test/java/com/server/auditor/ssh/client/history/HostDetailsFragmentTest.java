/*
 * Checks the connection history on the main screen against a local SSH server from SshServerRule.
 * Each test saves the server as host "office" and waits for its row on the list.
 * connectOnceAndOpenDetails then connects it, waits until the session is connected, disconnects
 * everything and opens the details. It reaches the details through the neutral button of the row's
 * long-click menu. Detail values are read with text, which returns null for rows whose layout is
 * hidden. The history adapter counts the recorded connections per host.
 */
package com.server.auditor.ssh.client.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import sshserver.SshServerRule;

/**
 * A host connected from the hosts list is recorded in the connection history; its details, opened
 * from the row's menu, show that past connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostDetailsFragmentTest {

    /**
     * Runs an SSH server with a shell and a session service; server.host builds the host that
     * saveHost stores, and getPort gives the port the details must show.
     */
    @Rule
    public final SshServerRule server = new SshServerRule().shell("/bin/sh").sessionService();

    /**
     * Reads a value's text only when its parent layout is visible, so a hidden row reads as null
     * instead of leftover text.
     */
    private static String text(SshNavigationDrawerActivity activity, int id) {
        View view = activity.findViewById(id);
        View layout = (View) view.getParent();
        return layout.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Connects the host from the list, closes the session and opens the host's details. */
    private static void connectOnceAndOpenDetails(SshNavigationDrawerActivity activity) {
        row(activity, "office").findViewById(R.id.clickable_layout).performClick();
        // Waits until a session exists and the first one reports connected, so the connection has
        // really been made before it is closed.
        waitFor(() -> !SessionManager.getInstance().getActiveTerminalConnection().isEmpty()
                && SessionManager.getInstance().getActiveTerminalConnection().get(0).getConnectionStatus()
                == ConnectionStatus.connected);
        SessionManager.getInstance().disconnectAllSessions();
        // All sessions must be gone before the details open, which is why the details are expected
        // to show "Disconnected".
        waitFor(() -> SessionManager.getInstance().getActiveTerminalConnection().isEmpty());

        row(activity, "office").findViewById(R.id.clickable_layout).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button of the long-click menu is the details action.
        menu.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The menu must be closed once the details are open.
        assertFalse(menu.isShowing());
    }

    @Test
    public void detailsFromTheHostListShowThePastConnection() {
        saveHost(server.host("office"));

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> row(activity, "office") != null);

            // No connection yet: the details action has nothing to show.
            row(activity, "office").findViewById(R.id.clickable_layout).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            // Without a past connection no details view is added, so the status view is absent.
            assertEquals(null, activity.findViewById(R.id.status_value));

            connectOnceAndOpenDetails(activity);

            assertEquals("office", text(activity, R.id.alias_value));
            assertEquals("Disconnected", text(activity, R.id.status_value));
            assertEquals("127.0.0.1", text(activity, R.id.host_address_value));
            assertEquals(String.valueOf(server.getPort()), text(activity, R.id.port_value));
            assertEquals("user", text(activity, R.id.username_value));
            // The password field must not show the server's password as plain text.
            assertFalse(text(activity, R.id.password_mutated_value).contains("secret"));
            assertEquals("ssh", text(activity, R.id.protocol_name_value));
            // The relative date text is passed as the failure message, so a failed check shows
            // what was read.
            assertTrue(text(activity, R.id.relative_date_value), text(activity, R.id.relative_date_value).length() > 0);
            assertTrue(text(activity, R.id.connection_time_value).length() > 0);

            // "Add to host" hands the past connection to the host editor.
            shadowOf(activity).clickMenuItem(R.id.add_to_host);
            // The editor replaces the details: the status view is gone and the alias is filled in
            // from the past connection.
            idle();
            assertEquals(null, activity.findViewById(R.id.status_value));
            assertEquals("office", ((TextView) activity.findViewById(R.id.alias_edit_text)).getText().toString());
        }
    }

    @Test
    public void reconnectFromTheDetailsRecordsANewConnectionAndLeavesTheDetails() {
        long hostId = saveHost(server.host("office"));
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> row(activity, "office") != null);
            connectOnceAndOpenDetails(activity);
            // One history entry for the host after the single connection.
            assertEquals(1, App.getDatabase().getHistoryAdapter().getItemsByHostId(hostId).size());

            ArrayList<View> reconnect = new ArrayList<>();
            // The reconnect control is found by its content description, and exactly one view must
            // match.
            activity.getWindow().getDecorView().findViewsWithText(reconnect,
                    activity.getString(R.string.history_reconnect), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(1, reconnect.size());
            reconnect.get(0).performClick();

            // The new session is recorded and the details give way to the list.
            waitFor(() -> App.getDatabase().getHistoryAdapter().getItemsByHostId(hostId).size() == 2);
            idle();
            // After the second entry is recorded, the details are closed and the hosts list with
            // the row is back.
            assertEquals(null, activity.findViewById(R.id.status_value));
            assertTrue(row(activity, "office") != null);
        }
    }
}
