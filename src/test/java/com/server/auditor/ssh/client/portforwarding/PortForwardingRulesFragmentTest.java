package com.server.auditor.ssh.client.portforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The port forwarding section: a saved local rule to the SSH server on this machine is started
 * with its switch, a TCP client on the local port reaches the service behind the server, and the
 * switch stops it again; offline, the switch opens the Wi-Fi settings dialog instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class PortForwardingRulesFragmentTest {

    private SshServer server;
    private ServerSocket echoServer;

    @Before
    public void setUp() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();

        echoServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread echo = new Thread(() -> {
            while (!echoServer.isClosed()) {
                try (Socket socket = echoServer.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    socket.getOutputStream().write(("echo: " + line + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                } catch (Exception ignored) {
                }
            }
        });
        echo.setDaemon(true);
        echo.start();

        // what Android does when the app binds the session service
        Application app = RuntimeEnvironment.getApplication();
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SessionStorageService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules("");
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        echoServer.close();
        server.stop(true);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static View row(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    private RuleDBModel saveLocalRule() throws Exception {
        SshProperties ssh = new SshProperties();
        ssh.setPort(server.getPort());
        ssh.setIdentity(new Identity(null, "user", "secret", null, false));
        long hostId = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(new Host("127.0.0.1", "lab", ssh, null, null, null, false), new ChainingHost(), new ArrayList<>());
        int localPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            localPort = free.getLocalPort();
        }
        RuleDBModel rule = new RuleDBModel();
        rule.setType("Local Rule");
        rule.setHostId(hostId);
        rule.setBoundAddress("127.0.0.1");
        rule.setLocalPort(localPort);
        rule.setHost("127.0.0.1");
        rule.setRemotePort(echoServer.getLocalPort());
        App.getInstance().getRuleDBAdapter().putItem(rule);
        return rule;
    }

    @Test
    public void switchStartsAndStopsSavedLocalRule() throws Exception {
        RuleDBModel rule = saveLocalRule();
        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            SshNavigationDrawerActivity activity = controller.get();
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new PortForwardingRulesFragment()).commitNow();
            RecyclerView list = activity.findViewById(R.id.pf_rules_list);
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("lab", ((TextView) row(list).findViewById(R.id.pf_rule_title)).getText().toString());

            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            await(() -> SessionManager.getInstance().getPFSessionsIds().contains((int) rule.getIdInDatabase()));
            long end = System.currentTimeMillis() + 20000;
            String answer = null;
            while (answer == null && System.currentTimeMillis() < end) {
                try (Socket socket = new Socket("127.0.0.1", rule.getLocalPort())) {
                    socket.setSoTimeout(10000);
                    socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
                    answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                } catch (ConnectException notYet) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
            }
            assertEquals("echo: ping", answer);
            assertTrue(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());

            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            await(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
            assertFalse(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());

            // Offline, the switch offers the Wi-Fi settings instead of starting the rule.
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.pf_wifi_settings),
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertTrue(SessionManager.getInstance().getPFSessionsIds().isEmpty());
            assertFalse(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());
        }
    }
}
