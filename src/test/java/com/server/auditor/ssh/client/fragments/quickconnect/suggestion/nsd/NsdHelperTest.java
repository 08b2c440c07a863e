/*
 * Plays the local network through Robolectric's ShadowNsdManager while SshServerRule runs a real
 * SSH server on the loopback address. The test opens quick connect from the main screen and feeds
 * the one discovery listener a found service. Once a resolve listener is registered, it answers
 * with the SSH server's address and port. It then checks the dialog row, the terminal intent and
 * the ActiveConnection, and types a user name into the terminal's prompt. The test passes only
 * when the terminal screen shows the shell's prompt.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Hosts.mainScreen;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.apache.sshd.server.auth.UserAuthNoneFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import sshserver.SshServerRule;

/**
 * Quick connect (Ctrl+T on the main screen) lists the SSH services announced on the local network:
 * once the search's timeout after the last found service has passed, each is resolved and listed,
 * and a pick opens a terminal session to its address and port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class NsdHelperTest {

    /** The LAN's SSH server: it lets anyone in, as a quick connect has no password to give. */
    @Rule
    public final SshServerRule server = new SshServerRule().promptShell().sessionService()
            .with(s -> s.setUserAuthFactories(Collections.singletonList(UserAuthNoneFactory.INSTANCE)));

    @Test
    public void sshServiceAnnouncedOnTheNetworkIsListedAndPickedToConnect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow exposes the listeners the app registers, so the test can deliver found and
        // resolved services itself.
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            SshNavigationDrawerActivity main = controller.get();
            // dispatchKeyEvent returns true only if the key event was handled, so this fails if
            // the shortcut is not bound.
            assertTrue(main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_T, 0,
                    KeyEvent.META_CTRL_ON)));
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The list starts empty, so the row checked later comes only from the service
            // delivered below.
            assertEquals(0, dialog.getListView().getAdapter().getCount());

            // The network: the search for SSH services hears of one, and resolves it once the
            // search ends, a few seconds after the last service found.
            List<NsdManager.DiscoveryListener> searches = nsd.getDiscoveryListeners(NsdSuggestionsDialog.SSH_SERVICE_TYPE);
            // Exactly one search for the SSH service type must be running; its listener is the one
            // told of the service.
            assertEquals(1, searches.size());
            NsdServiceInfo announced = new NsdServiceInfo();
            announced.setServiceName("build box");
            announced.setServiceType(NsdSuggestionsDialog.SSH_SERVICE_TYPE);
            searches.get(0).onServiceFound(announced);
            // Resolving starts later than the find, so the test polls until a resolve listener
            // exists for the announced service.
            waitFor(() -> nsd.getResolveListeners(announced) != null && !nsd.getResolveListeners(announced).isEmpty());
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName("build box");
            resolved.setServiceType(NsdSuggestionsDialog.SSH_SERVICE_TYPE);
            resolved.setHost(InetAddress.getByName("127.0.0.1"));
            resolved.setPort(server.getPort());
            nsd.getResolveListeners(announced).get(0).onServiceResolved(resolved);
            waitFor(() -> dialog.getListView().getAdapter().getCount() == 1);
            // The row shows the service name followed by host and port in parentheses.
            assertEquals("build box (127.0.0.1:" + server.getPort() + ")", dialog.getListView().getAdapter().getItem(0));

            shadowOf(dialog).clickOnItem(0);
            idle();
            Intent terminal = shadowOf(main).getNextStartedActivity();
            assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
            // The pick registers the connection in SessionManager; it is the first active terminal
            // connection, with the resolved host and port.
            ActiveConnection connection = SessionManager.getInstance().getActiveTerminalConnection().get(0);
            assertEquals("127.0.0.1", connection.getHost());
            assertEquals(Integer.valueOf(server.getPort()), connection.getSafeSshProperties().getPort());

            // The terminal asks who to sign in as, then the session opens.
            Robolectric.buildActivity(TerminalActivity.class, terminal).setup();
            idle();
            // The terminal asks for a user name in an androidx dialog whose custom frame holds the
            // EditText as its first child.
            androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((FrameLayout) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("user");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // getId() returns a wider type than the int that getTerminalSession takes, so it is
            // narrowed here.
            int id = (int) connection.getId();
            // The session is looked up by that id, and its screen text containing "prompt$" is
            // taken as the sign that the shell answered.
            waitFor(() -> SessionManager.getInstance().getTerminalSession(id) != null && SessionManager.getInstance()
                    .getTerminalSession(id).getTerminal().getScreen().toString().contains("prompt$"));
        }
    }
}
