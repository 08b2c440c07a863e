package com.server.auditor.ssh.client.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import sshserver.SshServerRule;

/**
 * A host connected from the hosts list is recorded in the connection history; its details, opened
 * from the row's menu, show that past connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostDetailsFragmentTest {

    @Rule
    public final SshServerRule server = new SshServerRule().shell("/bin/sh").sessionService();

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static View row(SshNavigationDrawerActivity activity, String header) {
        RecyclerView recyclerView = activity.findViewById(R.id.hosts_list_view);
        if (recyclerView == null) {
            return null;
        }
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (header.equals(((TextView) row.findViewById(R.id.header_text)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String text(SshNavigationDrawerActivity activity, int id) {
        View view = activity.findViewById(id);
        View layout = (View) view.getParent();
        return layout.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private long saveHost() {
        return App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(server.host("office"), new ChainingHost(), new ArrayList<>());
    }

    /** Connects the host from the list, closes the session and opens the host's details. */
    private static void connectOnceAndOpenDetails(SshNavigationDrawerActivity activity) {
        row(activity, "office").findViewById(R.id.clickable_layout).performClick();
        waitFor(() -> !SessionManager.getInstance().getActiveTerminalConnection().isEmpty()
                && SessionManager.getInstance().getActiveTerminalConnection().get(0).getConnectionStatus()
                == ConnectionStatus.connected);
        SessionManager.getInstance().disconnectAllSessions();
        waitFor(() -> SessionManager.getInstance().getActiveTerminalConnection().isEmpty());

        row(activity, "office").findViewById(R.id.clickable_layout).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
    }

    @Test
    public void detailsFromTheHostListShowThePastConnection() {
        saveHost();

        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> row(activity, "office") != null);

            // No connection yet: the details action has nothing to show.
            row(activity, "office").findViewById(R.id.clickable_layout).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, activity.findViewById(R.id.status_value));

            connectOnceAndOpenDetails(activity);

            assertEquals("office", text(activity, R.id.alias_value));
            assertEquals("Disconnected", text(activity, R.id.status_value));
            assertEquals("127.0.0.1", text(activity, R.id.host_address_value));
            assertEquals(String.valueOf(server.getPort()), text(activity, R.id.port_value));
            assertEquals("user", text(activity, R.id.username_value));
            assertFalse(text(activity, R.id.password_mutated_value).contains("secret"));
            assertEquals("ssh", text(activity, R.id.protocol_name_value));
            assertTrue(text(activity, R.id.relative_date_value), text(activity, R.id.relative_date_value).length() > 0);
            assertTrue(text(activity, R.id.connection_time_value).length() > 0);

            // "Add to host" hands the past connection to the host editor.
            shadowOf(activity).clickMenuItem(R.id.add_to_host);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, activity.findViewById(R.id.status_value));
            assertEquals("office", ((TextView) activity.findViewById(R.id.alias_edit_text)).getText().toString());
        }
    }

    @Test
    public void reconnectFromTheDetailsRecordsANewConnectionAndLeavesTheDetails() {
        long hostId = saveHost();
        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            waitFor(() -> row(activity, "office") != null);
            connectOnceAndOpenDetails(activity);
            assertEquals(1, App.getDatabase().getHistoryAdapter().getItemsByHostId(hostId).size());

            ArrayList<View> reconnect = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(reconnect,
                    activity.getString(R.string.history_reconnect), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(1, reconnect.size());
            reconnect.get(0).performClick();

            // The new session is recorded and the details give way to the list.
            waitFor(() -> App.getDatabase().getHistoryAdapter().getItemsByHostId(hostId).size() == 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(null, activity.findViewById(R.id.status_value));
            assertTrue(row(activity, "office") != null);
        }
    }
}
