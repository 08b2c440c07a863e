/*
 * Signs a reader in on the test sync server, queues three notifications for that account and opens
 * the Notifications section through the main screen's drawer. After the list has loaded, it lays
 * the list out so rows exist and checks the first title, the hidden up-to-date text and the drawer
 * bell. A fourth server message then reaches the list through the swipe refresh listener.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import syncserver.SyncServerRule;

@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    @Test
    public void notificationsListShowsServerMessagesAndRefreshes() throws Exception {
        // The notifications request needs a signed-in account, and addNotification files each
        // message under that same email.
        sync.signInHere("reader@example.com", "secret-pass-1");
        sync.server().addNotification("reader@example.com", "Release 5.1", "Snippets run on *several* hosts.");
        sync.server().addNotification("reader@example.com", "Release 5.2", "Port knocking.");
        sync.server().addNotification("reader@example.com", "Release 5.3", "Jump hosts.");

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            NavigationView drawer = activity.findViewById(R.id.navigation_view);
            // Opens the section as a drawer tap would, without opening the drawer.
            drawer.getMenu().performIdentifierAction(R.id.section_notifications, 0);
            idle();

            RecyclerView list = activity.findViewById(R.id.notifications_list);
            // Loading is asynchronous; the adapter must exist and hold all three messages before
            // rows are checked.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            // Robolectric does no layout by itself; a 1000 by 2000 exact measure and layout make
            // the RecyclerView create its child rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            // The first child row must be the first message added.
            TextView title = list.getChildAt(0).findViewById(R.id.notification_title);
            assertEquals("Release 5.1", title.getText().toString());
            // With messages present, the up-to-date text is hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.you_up_to_date_text).getVisibility());
            // The drawer header's bell shows: the app ships the bell setting on.
            assertEquals(View.VISIBLE, drawer.getHeaderView(1).findViewById(R.id.notification_bell).getVisibility());

            // A fourth message on the server arrives with pull to refresh.
            sync.server().addNotification("reader@example.com", "Release 5.4", "Telnet line ends.");
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
            // Waits out any refresh still running from the first load before starting the next.
            waitFor(() -> !refresh.isRefreshing());
            // Calls the refresh listener read from the layout's private field, as a pull gesture
            // would.
            org.robolectric.util.ReflectionHelpers.<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
            // Succeeds only once the fourth message from the server has been fetched into the
            // adapter.
            waitFor(() -> list.getAdapter().getItemCount() == 4);
            assertTrue(list.getAdapter().getItemCount() == 4);
        }
    }
}
