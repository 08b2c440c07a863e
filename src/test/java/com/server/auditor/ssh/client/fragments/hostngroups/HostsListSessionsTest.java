/*
 * Drives the app's hosts list under Robolectric against local test servers: each test saves a
 * host, taps its row through connectFromTheList, which also starts the terminal screen, and then
 * polls the terminal text through screen() until the expected output shows. screen() and
 * lastConnection() both read the newest entry of SessionManager's active connections, so they
 * describe the session opened most recently. The SSH server, the forwarding bastion and the sync
 * server are JUnit rule fields, so each test gets its own set. The sync tests sign in before
 * saving a host, so that sync() has an account to push to and pull from.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sshserver.SshServerRule;
import sshserver.TelnetServer;
import syncserver.SyncServerRule;
import terminal.emulator.core.session.TerminalSession;

/**
 * Hosts connected from the hosts list: a telnet line ended with Enter, a host behind a bastion, a host with
 * synced port knocking, and the server's key kept and synced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostsListSessionsTest {

    /**
     * Account that the two sync tests sign in with on the local sync server.
     */
    private static final String USER = "hosts@example.com";

    /**
     * Inner SSH server with its own user and password and a prompt shell; its session service is
     * where the bastion test looks up the host chain session after disconnecting.
     */
    @Rule
    public final SshServerRule server = new SshServerRule("inner", "inner-pass").promptShell().sessionService();
    /**
     * Bastion server with forwarding enabled, so the inner host can be reached through it.
     */
    @Rule
    public final SshServerRule bastion = new SshServerRule().forwarding();
    /**
     * The field has the same name as the statically imported sync() method: a call with
     * parentheses is that method, while sync.something reaches this rule.
     */
    @Rule
    public final SyncServerRule sync = new SyncServerRule();

    /**
     * Returns the last entry of the active connection list, or null when it is empty; the tests
     * rely on the connection they just opened being the last one.
     */
    private static ActiveConnection lastConnection() {
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        return connections.isEmpty() ? null : connections.get(connections.size() - 1);
    }

    /**
     * Returns "" while there is no connection or no terminal session yet, so a waitFor condition
     * that calls contains on it never throws during connect.
     */
    private static String screen() {
        ActiveConnection connection = lastConnection();
        // Connection ids are longs, but getTerminalSession takes an int, hence the cast.
        TerminalSession session = connection == null ? null
                : SessionManager.getInstance().getTerminalSession((int) connection.getId());
        return session == null ? "" : session.getTerminal().getScreen().toString();
    }

    /** Taps the host's row on the main screen and opens the terminal screen that the tap starts. */
    private static TerminalActivity connectFromTheList(String alias) {
        // The controller closes when the try ends, after idle() has run the work the tap queued.
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            // Rows load after the screen opens, so the test waits for the alias to appear before
            // tapping.
            waitFor(() -> row(controller.get(), alias) != null);
            row(controller.get(), alias).findViewById(R.id.clickable_layout).performClick();
            idle();
        }
        // Under Robolectric the tap only records the intent; the test builds TerminalActivity from
        // that next started intent and runs it through setup itself.
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Lets the connection start work queued on the main looper.
        idle();
        return terminal;
    }

    @Test
    public void telnetLineEndedWithEnterIsAnsweredOnTheTerminalScreen() throws Exception {
        // The local telnet server closes when the try ends.
        try (ServerSocket telnetServer = TelnetServer.start()) {
            TelnetProperties telnet = new TelnetProperties();
            telnet.setPort(telnetServer.getLocalPort());
            telnet.setIdentity(new Identity(null, "user", "secret", null, false));
            // Saves a host with telnet properties only, so the tap opens a telnet session rather
            // than SSH.
            saveHost(new Host("127.0.0.1", "router", null, telnet, null, null, false));

            TerminalActivity terminal = connectFromTheList("router");
            // The test waits for the login greeting before typing, so the input does not arrive
            // during sign-in.
            waitFor(() -> screen().contains("Welcome user"));
            // The terminal view is the one in the fragment of the pager's current page, which is
            // the session just opened.
            TerminalView view = TerminalActivity.getPagerAdapter(terminal)
                    .getFragment(((ViewPager) terminal.findViewById(R.id.terminal_view_pager)).getCurrentItem())
                    .getView().findViewById(R.id.terminalView);
            // Text goes in through the input connection, as a soft keyboard would send it, and
            // Enter follows as a separate key event.
            view.onCreateInputConnection(new EditorInfo()).commitText("echo over-telnet", 1);
            view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

            // the typed line (echoed here) and the server's answer
            waitFor(() -> screen().split("over-telnet", -1).length > 2);
            // With limit -1, split keeps trailing empty pieces, so two occurrences give at least
            // three pieces: "a over-telnet b over-telnet" splits into "a ", " b " and "".
            assertTrue(screen(), screen().split("over-telnet", -1).length > 2);
        }
    }

    @Test
    public void hostBehindABastionSignsInWithItsOwnPasswordAndRunsACommand() {
        // host chains are a paid feature
        AppPreferences2.getInstance().setAccountType("Premium");
        // The bastion is saved first, so it is the only other host and sits at position 0 of the
        // chain list.
        saveHost(bastion.host("bastion"));
        // the inner host as the host editor saves it, its password typed before the chain is picked
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity activity = controller.get();
            idle();
            // The new-host button opens the host editor in the same activity.
            activity.findViewById(R.id.fab_new_host).performClick();
            idle();
            View ssh = activity.findViewById(R.id.expandable_ssh);
            ((EditText) ssh.getRootView().findViewById(R.id.alias_edit_text)).setText("inner");
            ((EditText) ssh.getRootView().findViewById(R.id.hostname_edit_text)).setText("127.0.0.1");
            ((EditText) ssh.findViewById(R.id.ssh_port_edit_text)).setText(String.valueOf(server.getPort()));
            ((EditText) ssh.findViewById(R.id.ssh_username_edit_text)).setText("inner");
            ((TextInputLayout) ssh.findViewById(R.id.text_input_layout_pass)).getEditText().setText("inner-pass");
            // Opens the chain picker, picks item 0 (the bastion) and confirms.
            activity.findViewById(R.id.ssh_chaining_hosts_button).performClick();
            idle();
            ((ListView) activity.findViewById(R.id.chaining_hosts_list)).performItemClick(null, 0, 0);
            activity.findViewById(R.id.chaining_hosts_done).performClick();
            idle();
            // Saves, then waits until the editor's hostname field is gone, meaning the editor has
            // closed.
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> activity.findViewById(R.id.hostname_edit_text) == null);
        }

        connectFromTheList("inner");
        waitFor(() -> screen().contains("prompt$"));
        // The shell expands $((6*7)) to 42, so "\ninner-42" at the start of a line can only come
        // from the command's output, never from the echoed command line.
        SessionManager.getInstance().getTerminalSession((int) lastConnection().getId()).sendInput("echo inner-$((6*7))\n");
        waitFor(() -> screen().contains("\ninner-42"));
        assertTrue(screen(), screen().contains("\ninner-42"));

        // the chain closes with the session
        int chainId = lastConnection().getSafeSshProperties().getHostChainSessionId();
        // The chain id is read before disconnecting, because the connection is gone afterwards.
        SessionManager.getInstance().disconnectTerminalSession((int) lastConnection().getId());
        assertNull(server.service().getHostChainSession(chainId));
    }

    @Test
    public void syncedPortKnockingIsKnockedBeforeTheSshConnect() throws Exception {
        sync.signInHere(USER, "70617373");
        // The host is synced first, so it has a server id for the knocking item to point to.
        long hostId = saveHost(server.host("knocked"));
        sync();
        List<String> events = new CopyOnWriteArrayList<>();
        // Records "ssh" each time the SSH server creates a session.
        server.server().addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                events.add("ssh");
            }
        });
        // Port 0 picks a free loopback port with a backlog of one.
        try (ServerSocket knockPort = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Accepts a single connection and records "knock"; any failure is swallowed, which
            // simply leaves "knock" out of the list.
            Thread knocked = new Thread(() -> {
                try (Socket ignored = knockPort.accept()) {
                    events.add("knock");
                } catch (Exception ignored) {
                }
            });
            knocked.start();

            // another device gives the host a knock sequence; this one syncs it down
            JsonObject knocking = new JsonObject();
            knocking.addProperty("local_id", 1);
            knocking.addProperty("label", "door");
            // One TCP entry, holding the local knock port as its number, sent as a JSON string
            // inside the item.
            knocking.addProperty("knocking", "[{\"type\":\"TCP\",\"delay\":" + knockPort.getLocalPort() + "}]");
            // Links the item to the host by the server id from the earlier sync.
            knocking.addProperty("host", App.getDatabase().getHostAdapter().getItemByLocalId(hostId).getIdOnServer());
            knocking.addProperty("updated_at", "2026-12-16T22:00:00");
            JsonArray items = new JsonArray();
            items.add(knocking);
            JsonObject body = new JsonObject();
            body.add("portknocking_set", items);
            // Posts the item straight to the sync server with this device's API key, as another
            // device would, and expects HTTP 200; the sync() after it pulls the item down.
            assertEquals(200, RetrofitHelper.getAuthSyncRestInterface(AppPreferences2.getInstance().getApiKey())
                    .postBulk(body).execute().code());
            sync();

            connectFromTheList("knocked");
            waitFor(() -> screen().contains("prompt$"));
            // The 10 second timeout keeps a missing knock from hanging the test; the list then
            // holds only "ssh" and the assertion fails.
            knocked.join(10000);
            // The knock must come before the SSH session is created.
            assertEquals(Arrays.asList("knock", "ssh"), events);
        }
    }

    @Test
    public void serverKeyIsKeptOnTheFirstConnectAndReachesTheSyncServer() throws Exception {
        sync.signInHere(USER, "70617373");
        saveHost(server.host("keyed"));

        connectFromTheList("keyed");
        waitFor(() -> screen().contains("prompt$"));

        // The server's public key, taken from its first loaded key pair, in the single-line text
        // form stored for known hosts.
        String key = PublicKeyEntry.toString(server.server().getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        List<KnownHostsDBModel> known = App.getDatabase().getKnownHostAdapter().getItemListWhichNotDeleted();
        assertEquals(1, known.size());
        assertEquals("[127.0.0.1]:" + server.getPort(), known.get(0).getHostname());
        assertEquals(key, known.get(0).getPublicKey());
        // Uploading to the sync server can lag behind the local save, so the test polls until a
        // known host item exists.
        waitFor(() -> !sync.server().getItems(USER, "knownhost_set").isEmpty());
        assertEquals(key, sync.server().getItems(USER, "knownhost_set").get(0).get("key").getAsString());
    }
}
