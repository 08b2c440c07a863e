package com.server.auditor.ssh.client.ssh.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationHelper;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * From a saved host to the terminal screen: the host's SSH session is opened on an in-process SSH
 * server running /bin/sh, the prompt is drawn in the tab's TerminalView, a typed command's output
 * appears, a second session opens a second tab, the service's notification counts them, and
 * Disconnect closes the current one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TerminalActivityTest {

    private SshServer server;
    private SessionStorageService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        String shell = "script -qfc \"PS1='prompt$ ' exec /bin/sh -i\" /dev/null";
        server.setShellFactory(new ProcessShellFactory(shell, "/bin/sh", "-c", shell));
        server.start();

        // what Android does when the app binds the session service: the service's own binder
        service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().disconnectAllSessions();
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        server.stop(true);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Host savedHost(String alias, String password) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, "user", password, null, false));
        long id = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", alias, ssh, null, null, null, false), new ChainingHost(), new ArrayList<>());
        return App.getInstance().getHostDBAdapter().getApplicationModel(id);
    }

    private Intent startSession(Host host) {
        TerminalConnectionManager.startTerminalSession(app, host);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(TerminalActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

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
        terminal.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        terminal.layout(0, 0, 800, 600);

        await(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("prompt$"));
        String screen = terminal.getTerminalSession().getTerminal().getScreen().toString();
        assertTrue(screen, screen.startsWith("prompt$"));

        terminal.onCreateInputConnection(new EditorInfo()).commitText("echo out-$((6*7))\n", 1);
        await(() -> terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\nout-42"));
        assertTrue(terminal.getTerminalSession().getTerminal().getScreen().toString().contains("\nout-42"));

        TabLayout tabs = activity.findViewById(R.id.terminal_tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("web", tabs.getTabAt(0).getText().toString());

        // the same host again, from the host list: a second tab, in front
        controller.newIntent(startSession(host));
        int second = (int) SessionManager.getInstance().getActiveTerminalConnection().get(1).getId();
        await(() -> SessionManager.getInstance().getTerminalSession(second).isConnected());
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("2 terminals", shadowOf(notification).getContentText().toString());
        assertEquals(NotificationHelper.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.terminal_disconnect));
        await(() -> tabs.getTabCount() == 1);
        assertEquals(1, SessionManager.getInstance().getActiveTerminalConnection().size());
        assertEquals("1 terminal", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.terminal_disconnect_all));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.getInstance().getActiveTerminalConnection().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheFailureInTheTab() throws Exception {
        Host host = savedHost(null, "wrong");
        TerminalActivity activity = Robolectric.buildActivity(TerminalActivity.class, startSession(host)).setup().get();
        TextView status = TerminalActivity.getPagerAdapter(activity).getFragment(0).getView()
                .findViewById(R.id.terminal_status);
        await(() -> status.getText().toString().startsWith("Connection failed"));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString(), status.getText().toString().contains("Auth fail"));
        int id = (int) SessionManager.getInstance().getActiveTerminalConnection().get(0).getId();
        assertTrue(!SessionManager.getInstance().getTerminalSession(id).isConnected());
    }
}
