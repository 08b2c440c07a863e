/*
 * Runs the full terminal stack over SSH. ShellTransportCreator builds a transport from a Host that
 * points at the SshServerRule port with a password identity. A TerminalSession wraps the transport
 * at 80x24, and a TerminalView laid out at exactly 800x600 pixels displays it. The view is
 * attached and laid out before connect(), and the test then waits for the prompt. It types a
 * printf command through the view's input connection and checks both the screen text and the
 * colour indexes in the cell grid. stopServer disconnects and disposes the transport after each
 * test.
 */
package com.valmenex.terminal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.ShellTransportCreator;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import sshserver.SshServerRule;
import core.terminal.engine.transport.api.base.SessionTransport;
import terminal.emulator.TerminalEmulator;
import terminal.emulator.core.session.TerminalSession;

/**
 * A terminal over a real SSH shell: an in-process SSH server runs /bin/sh on a pseudo terminal
 * (through script(1)); the prompt, typed commands and coloured output appear in the TerminalView.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalSshSessionTest {

    @Rule
    public final SshServerRule server = new SshServerRule().promptShell();
    private SessionTransport transport;

    @After
    public void stopServer() throws Exception {
        // The field is still null if the test failed before create() returned.
        if (transport != null) {
            transport.disconnect();
            transport.dispose();
        }
    }

    @Test
    public void promptCommandAndColouredOutputAreShown() throws Exception {
        Connection connection = new Host("127.0.0.1", null, null, null, null, null, false);
        SshProperties properties = connection.getOrCreateSshPropertiesIfNotExist();
        properties.setPort(server.getPort());
        properties.setIdentity(new Identity(null, "user", "secret", null, true));
        ShellTransportCreator creator = new ShellTransportCreator(
                new SshOptions(connection, null, new LibTermiusInfoActivityController(), 1, false, false));
        creator.setPtyOptions(new PtyOptions("xterm", 80, 24));
        creator.setEnvVariables(Collections.<String, String>emptyMap());
        creator.setCanGetOsType(false);
        transport = creator.create();

        TerminalSession session = new TerminalSession(transport, 80, 24);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalView view = new TerminalView(activity);
        activity.setContentView(view);
        view.setTerminalSession(session);
        // Exact measure specs fix the pixel size, which the view turns into terminal columns and
        // rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 600);
        transport.connect();

        TerminalEmulator terminal = session.getTerminal();
        // The second check requires the prompt at the very top of the screen and passes the screen
        // text as the failure message.
        waitFor(() -> terminal.getScreen().toString().contains("prompt$"));
        assertTrue(terminal.getScreen().toString(), terminal.getScreen().toString().startsWith("prompt$"));

        // The escaped \033 reaches printf literally, and printf turns it into ESC. SGR 31 sets the
        // foreground to red and SGR 0 resets it after the argument. The shell expands $((6*7)) to
        // 42, so "red-42" appears only when the shell has run the command, not in the echoed
        // input.
        view.onCreateInputConnection(new EditorInfo()).commitText("printf '\\033[31m%s\\033[0m\\n' red-$((6*7))\n", 1);
        // The leading newline anchors "red-42" at the start of an output line.
        waitFor(() -> terminal.getScreen().toString().contains("\nred-42"));

        String screen = terminal.getScreen().toString();
        assertTrue(screen, screen.startsWith("prompt$ printf"));
        // This finds the screen row that holds exactly "red-42". Row 0 holds the prompt and the
        // command, so the index must be above 0.
        int row = java.util.Arrays.asList(screen.split("\n")).indexOf("red-42");
        assertTrue(screen, row > 0);
        // SGR 31 gives foreground index 1 (31 − 30). The next row follows the SGR 0 reset and must
        // have the default index of −1.
        assertEquals(1, terminal.getCellGrid()[row][0].getStyle().getForegroundIndex());
        assertEquals(-1, terminal.getCellGrid()[row + 1][0].getStyle().getForegroundIndex());
    }
}
