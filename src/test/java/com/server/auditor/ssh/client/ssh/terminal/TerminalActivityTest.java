/*
 * Each test opens hosts against the rule's server, whose shell prints "prompt$", together with a
 * session storage service the rule provides. savedHost writes a host through the host manager and
 * reads it back. startSession asks the connection manager for a session and returns the
 * TerminalActivity intent it launched. currentTerminal finds the TerminalView of the pager's
 * current tab. Output arrives from the network, so tests poll screen text with waitFor. They take
 * entry 0 of SessionManager's active connection list as the first session opened and entry 1 as
 * the second.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationHelper;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import sshserver.SshServerRule;
import testsupport.Hosts;

/**
 * From a saved host to the terminal screen: the host's SSH session is opened on an in-process SSH
 * server running /bin/sh, the prompt is drawn in the tab's TerminalView, a typed command's output
 * appears, a second session opens a second tab, the service's notification counts them, and
 * Disconnect closes the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TerminalActivityTest {

    @Rule
    public final SshServerRule server = new SshServerRule().promptShell().sessionService();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests call onStartCommand and onLostNetwork on it directly and read its foreground
     * notification through its shadow.
     */
    private SessionStorageService service;

    @Before
    public void setUp() {
        service = server.service();
    }

    private Host savedHost(String alias, String password) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, "user", password, null, false));
        long id = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", alias, ssh, null, null, null, false), new ChainingHost(), new ArrayList<>());
        return App.getInstance().getHostDBAdapter().getApplicationModel(id);
    }

    /**
     * Starting a session shows no screen by itself. After idling, the next started activity must
     * be TerminalActivity. Each call takes that intent off the shadow's queue, so a later call
     * sees only a newer one.
     */
    private Intent startSession(Host host) {
        TerminalConnectionManager.startTerminalSession(app, host);
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Takes the fragment of the view pager's current page from the activity's pager adapter and
     * returns the TerminalView in its view, which exists only once the activity is set up.
     */
    private static TerminalView currentTerminal(TerminalActivity activity) {
        View tab = TerminalActivity.getPagerAdapter(activity)
                .getFragment(((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.terminal_view_pager)).getCurrentItem())
                .getView();
        return tab.findViewById(R.id.terminalView);
    }

    @Test
    public void savedHostOpensInTerminalTabsAndDisconnects() throws Exception {
        Host host = savedHost("web", "secret");
        ActivityController<TerminalActivity> controller =
                Robolectric.buildActivity(TerminalActivity.class, startSession(host)).setup();
        TerminalActivity activity = controller.get();
        TerminalView terminal = currentTerminal(activity);
        // The view is never attached to a window here, so measuring and laying it out by hand at
        // an exact 800x600 gives it real dimensions before output is read.
        terminal.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        terminal.layout(0, 0, 800, 600);

        // Polls until the prompt appears. The assertion after it requires the prompt at the very
        // start of the screen text.
        waitFor(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("prompt$"));
        String screen = terminal.getTerminalSession().getTerminal().getScreen().toString();
        assertTrue(screen, screen.startsWith("prompt$"));

        // Committed text is sent to the session as typed input, and the trailing newline runs it.
        // The shell evaluates $((6*7)), so "out-42" at a line start can only be output, since the
        // echoed command line reads "out-$((6*7))".
        terminal.onCreateInputConnection(new EditorInfo()).commitText("echo out-$((6*7))\n", 1);
        waitFor(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\nout-42"));
        assertTrue(terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\nout-42"));

        // select the command's output and copy it
        int row = java.util.Arrays.asList(terminal.getTerminalSession().getTerminal().getScreen().toString().split("\n")).indexOf("out-42");
        // The row index comes from matching whole screen lines, so the echoed command is skipped.
        // Selecting columns 0 to 5 covers the six characters "out-42", which the clipboard must
        // then hold exactly.
        terminal.select(row, 0, row, 5);
        assertTrue(terminal.performSelectionAction(1));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("out-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // One session so far gives one tab, titled with the host alias.
        assertEquals(1, tabs.getTabCount());
        assertEquals("web", tabs.getTabAt(0).getText().toString());

        // the same host again, from the host list: a second tab, in front
        controller.newIntent(startSession(host));
        // newIntent hands the second session's intent to the running activity. The second entry of
        // the active list is that session, and the test waits for it to connect.
        int second = (int) SessionManager.getInstance().getActiveTerminalConnection().get(1).getId();
        waitFor(() -> SessionManager.getInstance().getTerminalSession(second).isConnected());
        // The new tab is added and selected, so position 1 of 2 is current.
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());

        // The notification text counts the open sessions: "2 terminals" here, and the singular "1
        // terminal" after one closes.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("2 terminals", shadowOf(notification).getContentText().toString());
        assertEquals(NotificationHelper.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

        // Disconnect closes one session. Closing completes later, so the tab count is polled.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.terminal_disconnect));
        waitFor(() -> tabs.getTabCount() == 1);
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
        assertEquals("1 terminal", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        // the close action of the connection's notification
        int last = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        // Takes the same path as the notification's close action: an intent with the action and
        // the connection id, cast back to long, handed to onStartCommand with start id 1. Closing
        // the last session empties the list and finishes the activity.
        service.onStartCommand(new Intent(SessionStorageService.ACTION_CLOSE_CHOSEN_CONNECTION)
                .putExtra(SessionStorageService.EXTRA_CONNECTION_ID_CLOSE, (long) last), 0, 1);
        idle();
        assertTrue(SessionManager.getInstance().getActiveTerminalConnection().isEmpty());
        assertTrue(activity.isFinishing());
    }

    /**
     * The bottom panel of open sessions is hidden while none exist, and shows them after the main
     * screen resumes.
     */
    @Test
    public void openSessionsShowOnTheMainScreenAndATapBringsItsTerminalToTheFront() {
        savedHost("web", "secret");
        savedHost("db", "secret");
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SshNavigationDrawerActivity main = controller.get();
            View panel = main.findViewById(R.id.terminals_container_bottom_panel);
            assertEquals(View.GONE, panel.getVisibility());
            // each host opened from the hosts list; its terminal screen opens and the user comes back
            for (String alias : new String[]{"web", "db"}) {
                // Clicking a host row starts its session. The wait takes the queued activity
                // intent, so the next host's wait needs a new one.
                Hosts.row(main, alias).findViewById(R.id.clickable_layout).performClick();
                waitFor(() -> shadowOf(main).getNextStartedActivity() != null);
            }
            int second = (int) SessionManager.getInstance().getActiveTerminalConnection().get(1).getId();
            // Pause and resume, as on returning from the terminal screen, before the panel is
            // checked.
            controller.pause().resume();

            assertEquals(View.VISIBLE, panel.getVisibility());
            RecyclerView sessions = panel.findViewById(R.id.connections_list);
            assertNotNull(Hosts.row(sessions, R.id.header_text, "web"));
            // Tapping the "db" row queues a TerminalActivity intent. Built from it, the activity's
            // current connection is the second session and its selected tab reads "db".
            Hosts.row(sessions, R.id.header_text, "db").performClick();
            TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals(second, terminal.getCurrentConnectionId());
            TabLayout tabs = terminal.findViewById(R.id.tabLayout);
            assertEquals("db", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        }
    }

    /**
     * Each session is tagged with the network it runs on, so losing "wifi" closes only the first
     * and leaves the "mobile" one.
     */
    @Test
    public void lostNetworkClosesItsSessionsAndDisconnectAllClosesTheRest() throws Exception {
        Host host = savedHost("web", "secret");
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, startSession(host)).setup().get();
        // Waits for the first session to connect before tagging its network.
        int first = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        waitFor(() -> SessionManager.getInstance().getTerminalSession(first).isConnected());
        SessionManager.getInstance().getTerminalSession(first).setNetwork("wifi");
        // Starts a second session of the same host without building another activity for it.
        TerminalConnectionManager.startTerminalSession(app, host);
        idle();
        int second = (int) SessionManager.getInstance().getActiveTerminalConnection().get(1).getId();
        SessionManager.getInstance().getTerminalSession(second).setNetwork("mobile");

        // The service is told directly that "wifi" is gone, and one session with the second id
        // must remain.
        service.onLostNetwork("wifi");
        idle();
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
        assertEquals(second, SessionManager.getInstance().getActiveTerminalConnection().get(0).getId());

        // Disconnect all closes what is left and finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.terminal_disconnect_all));
        idle();
        assertTrue(SessionManager.getInstance().getActiveTerminalConnection().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void typedPrefixOffersAStoredCompletionThatIsSentWhenPicked() throws Exception {
        // Writes a completion word straight into the completion table with use count 2, and keeps
        // its row id to reread the counter later.
        android.content.ContentValues word = new android.content.ContentValues();
        word.put("text", "echo completed-$((3*3))");
        word.put("use_counter", 2);
        word.put("updated", 1L);
        long wordId = new com.server.auditor.ssh.client.database.DBHelper(app).getWritableDatabase().insert("completion", null, word);

        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, startSession(savedHost("web", "secret"))).setup().get();
        TerminalView terminal = currentTerminal(activity);
        terminal.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        terminal.layout(0, 0, 800, 600);
        waitFor(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("prompt$"));

        // Types "echo comp" with no Enter. After idling, the popup offers the one stored word
        // beginning with that prefix.
        terminal.onCreateInputConnection(new EditorInfo()).commitText("echo comp", 1);
        idle();
        assertTrue(TerminalActivity.getCompletionPopup(activity).isShowing());
        assertEquals(1, TerminalActivity.getCompletionAdapter(activity).getCount());
        assertEquals("echo completed-$((3*3))", TerminalActivity.getCompletionAdapter(activity).getItem(0).toString());

        // picking it types the rest of the word
        TerminalActivity.getCompletionAdapter(activity).getView(0, null, TerminalActivity.getCompletionPopup(activity).getListView()).performClick();
        // Clicking item 0's row completes the input, so only a newline is sent. The shell then
        // runs the stored command and prints "completed-9", from $((3*3)).
        terminal.onCreateInputConnection(new EditorInfo()).commitText("\n", 1);
        waitFor(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\ncompleted-9"));
        assertTrue(terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\ncompleted-9"));
        // Using the word raises its counter from 2 to 3. The update lands later, so it is polled.
        waitFor(() -> App.getInstance().getCompletionDBAdapter().getItemById(wordId).getUseCounter() == 3);
        assertEquals(3, App.getInstance().getCompletionDBAdapter().getItemById(wordId).getUseCounter());
    }

    /**
     * The host has a null username and is never saved to the database.
     */
    @Test
    public void emptyUsernameIsAskedForAndTheAnswerConnects() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, null, "secret", null, false));
        Host host = new Host("127.0.0.1", "nameless", ssh, null, null, null, false);
        Robolectric.buildActivity(TerminalActivity.class, startSession(host)).setup();
        idle();

        // The username prompt is the latest dialog. Its input is the first child of the dialog's
        // custom frame.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        android.widget.EditText input = (android.widget.EditText) ((android.widget.FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        input.setText("user");
        // Confirming connects, and the connection's SSH properties then hold the answer "user".
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        int id = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null
                && SessionManager.getInstance().getTerminalSession(id).getTerminal().getScreen().toString().contains("prompt$"));
        assertEquals("user", SessionManager.getInstance().getActiveConnection(id).getSafeSshProperties().getUser());
    }

    @Test
    public void startupSnippetRunsAndReportsItsExitStatus() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, "user", "secret", null, false));
        // The snippet echoes "started-2" and runs false, so $? is 1. It then prints that status
        // between "\033]SEC;" and a BEL, and the session reports it as the exit code.
        ssh.setStartupSnippet(new com.server.auditor.ssh.client.models.SnippetItem(0, "check",
                "echo started-$((1+1)); false ; echo -en \"\\033]SEC;$?\\a\""));
        // With needShowTerminal false, no activity is started, as the check below requires.
        ssh.setNeedShowTerminal(false);
        Host host = new Host("127.0.0.1", "snippet", ssh, null, null, null, false);
        TerminalConnectionManager.startSnippetTerminalSession(app, host, null, true);
        idle();
        // a snippet run in the background opens no terminal screen
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        int id = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        // An exit code of -1 is treated as not yet reported, so the wait ends once a result with
        // another value exists.
        waitFor(() -> SessionManager.getInstance().getSnippetExecutionResult(id) != null
                && SessionManager.getInstance().getSnippetExecutionResult(id).getExitCode() != -1);
        assertEquals(1, SessionManager.getInstance().getSnippetExecutionResult(id).getExitCode());
        String screen = SessionManager.getInstance().getTerminalSession(id).getTerminal().getScreen().toString();
        assertTrue(screen, screen.contains("started-2"));
    }

    @Test
    public void wrongPasswordShowsTheFailureInTheTab() throws Exception {
        // The alias is null and the password is wrong, so authentication fails.
        Host host = savedHost(null, "wrong");
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, startSession(host)).setup().get();
        // The first tab's status view must show "Connection failed" with the "Auth fail" reason,
        // while the session stays unconnected.
        TextView status = TerminalActivity.getPagerAdapter(activity).getFragment(0).getView()
                .findViewById(R.id.terminal_status);
        waitFor(() -> status.getText().toString().startsWith("Connection failed"));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString(), status.getText().toString().contains("Auth fail"));
        int id = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        assertTrue(!SessionManager.getInstance().getTerminalSession(id).isConnected());
    }
}
