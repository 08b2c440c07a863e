/*
 * Drives the port forwarding screen end to end under Robolectric. A local rule is stored in the
 * database, pointing at a free local port and at the test server's echo port. The main screen is
 * then opened on the rules fragment, and the rule row's switch is clicked to start and stop the
 * forwarding session. The session manager's set of forwarding session ids, matched against the
 * rule's database id, is polled to see that each click took effect, while a plain socket loop
 * shows that traffic flows. The network is cleared last, so the offline branch runs against a rule
 * that is already stopped.
 */
package com.server.auditor.ssh.client.portforwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;

import sshserver.SshServerRule;

/**
 * The port forwarding section: a saved local rule to the SSH server on this machine is started
 * with its switch, a TCP client on the local port reaches the service behind the server, and the
 * switch stops it again; offline, the switch opens the Wi-Fi settings dialog instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class PortForwardingRulesFragmentTest {

    /**
     * Each test gets a fresh server with forwarding, an echo service and a session service; the
     * echo service's port becomes the rule's remote port.
     */
    @Rule
    public final SshServerRule server = new SshServerRule().forwarding().echoService().sessionService();

    /**
     * Forces a measure and layout pass at a fixed 1000 by 2000 size so the RecyclerView binds its
     * rows; without it the list has no children and getChildAt(0) returns null. It is called again
     * before every lookup, so a switch state read afterwards comes from a freshly bound row.
     */
    private static View row(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    private RuleDBModel saveLocalRule() throws Exception {
        long hostId = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(server.host("lab"), new ChainingHost(), new ArrayList<>());
        RuleDBModel rule = new RuleDBModel();
        rule.setType("Local Rule");
        rule.setHostId(hostId);
        rule.setBoundAddress("127.0.0.1");
        rule.setLocalPort(SshServerRule.freePort());
        rule.setHost("127.0.0.1");
        rule.setRemotePort(server.echoPort());
        App.getInstance().getRuleDBAdapter().putItem(rule);
        return rule;
    }

    @Test
    public void switchStartsAndStopsSavedLocalRule() throws Exception {
        RuleDBModel rule = saveLocalRule();
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen(new PortForwardingRulesFragment())) {
            SshNavigationDrawerActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.pf_rules_list);
            // Exactly one rule was saved, so the list must hold one row, titled with the host
            // label.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals("lab", ((TextView) row(list).findViewById(R.id.pf_rule_title)).getText().toString());

            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            // The switch starts the session asynchronously; waiting for the rule id among the
            // forwarding sessions keeps the socket loop from racing session setup.
            waitFor(() -> SessionManager.getInstance().getPFSessionsIds().contains((int) rule.getIdInDatabase()));
            // The local listener may accept connections only some time after the session is
            // registered, so refused connections are retried for up to 20 seconds, pumping the
            // main looper and pausing 50 ms between attempts.
            long end = System.currentTimeMillis() + 20000;
            String answer = null;
            while (answer == null && System.currentTimeMillis() < end) {
                try (Socket socket = new Socket("127.0.0.1", rule.getLocalPort())) {
                    answer = SshServerRule.ask(socket);
                } catch (ConnectException notYet) {
                    idle();
                    Thread.sleep(50);
                }
            }
            // A reply of echo: ping shows the bytes went through the tunnel to the echo service
            // and came back.
            assertEquals("echo: ping", answer);
            assertTrue(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());

            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            // The second click stops the session; an empty id set means no forwarding remains.
            waitFor(() -> SessionManager.getInstance().getPFSessionsIds().isEmpty());
            assertFalse(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());

            // Offline, the switch offers the Wi-Fi settings instead of starting the rule.
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info the app sees no connection, so the next click takes the
            // offline branch.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            ((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(activity.getString(R.string.pf_wifi_settings),
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            // The offline click must neither start a session nor leave the switch on.
            assertTrue(SessionManager.getInstance().getPFSessionsIds().isEmpty());
            assertFalse(((CompoundButton) row(list).findViewById(R.id.pf_rule_switch)).isChecked());
        }
    }
}
