/*
 * Checks the SFTP tab inside the terminal screen against an in-process SSH server. The server has
 * a prompt shell, and its SFTP subsystem starts in the test's temporary folder. A terminal session
 * is started first, and its TerminalActivity is built from the intent that launched it. The test
 * then opens the SFTP tab, connects a panel, and edits a file from the panel's actions. The edit
 * arrives as a second intent to the same activity. It adds a terminal tab whose session runs vi on
 * the file followed by exit, so quitting vi ends that session.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.FileSystem;
import java.util.Arrays;
import java.util.Collections;

import sshserver.SshServerRule;
import testsupport.Hosts;

/**
 * The terminal screen's SFTP tab against an in-process SSH server whose SFTP subsystem starts in a
 * test folder: it lists the folder, and a file edited from it opens in vi in a new terminal tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TerminalSftpFragmentTest {

    @Rule
    public final TemporaryFolder mFolders = new TemporaryFolder();
    /**
     * Each SFTP channel gets an SftpSubsystem whose working directory is the temporary folder.
     * That is why the panel's path shows mFolders' root and its listing shows notes.txt.
     */
    @Rule
    public final SshServerRule mServer = new SshServerRule().promptShell().sessionService().with(server ->
            server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory() {
                @Override
                public Command createSubsystem(ChannelSession channel) {
                    return new SftpSubsystem(channel, this) {
                        @Override
                        public void setFileSystem(FileSystem fileSystem) {
                            super.setFileSystem(fileSystem);
                            // This runs after the super call, so this value is the one left in
                            // defaultDir.
                            defaultDir = mFolders.getRoot().toPath();
                        }
                    };
                }
            })));

    @Test
    public void sftpTabListsTheFolderAndEditsAFileInANewTerminalTab() throws Exception {
        File notes = mFolders.newFile("notes.txt");
        Files.write(notes.toPath(), "hello from notes".getBytes());
        // The saved host's id is used to load its model and start a real terminal session to the
        // rule's server.
        long hostId = Hosts.saveHost(mServer.host("web"));
        TerminalConnectionManager.startTerminalSession(RuntimeEnvironment.getApplication(),
                App.getInstance().getHostDBAdapter().getApplicationModel(hostId));
        idle();
        // Starting the session launches the terminal screen from the application context. That
        // intent is taken here and used to build the activity under test.
        Intent terminal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, terminal).setup();
        TerminalActivity activity = controller.get();

        // the terminal screen's SFTP tab, over the terminals
        shadowOf(activity).clickMenuItem(R.id.terminal_sftp);
        idle();
        TerminalSftpFragment sftp = (TerminalSftpFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.terminal_sftp_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.terminal_sftp_container).getVisibility());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        SftpPanel right = sftp.rightPanel;
        right.getView().findViewById(R.id.sftp_connect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> SftpFragmentTest.row(right, "notes.txt") != null);
        // The path label matches the absolute path of the folder chosen by the subsystem override.
        assertEquals(mFolders.getRoot().getAbsolutePath(),
                ((TextView) right.getView().findViewById(R.id.sftp_path)).getText().toString());

        // a file's actions offer editing it; the edit opens a terminal tab titled by the command
        SftpFragmentTest.row(right, "notes.txt").performLongClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // The action is found by its label, so this does not depend on where it sits in the list.
        int edit = Arrays.asList(shadowOf(actions).getItems()).indexOf("Edit in a terminal");
        assertTrue(edit >= 0);
        shadowOf(actions).clickOnItem(edit);
        idle();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // newIntent delivers the edit's intent to the same activity, so the new session joins the
        // existing TabLayout instead of opening a second screen. That is why there are then two
        // tabs.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, tabs.getTabCount());
        // The selected tab is titled by the command typed, not by the host.
        assertEquals("vi notes.txt", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.terminal_sftp_container).getVisibility());

        // its session runs vi on the file (vi keeps a swap file beside it while it edits)
        int editor = activity.getCurrentConnectionId();
        File swap = new File(mFolders.getRoot(), ".notes.txt.swp");
        waitFor(swap::exists);
        // The startup snippet uses the file's absolute path and ends in "; exit", so the shell
        // closes once vi quits.
        assertEquals("vi " + notes.getAbsolutePath() + "; exit",
                SessionManager.getInstance().getActiveConnection(editor).getSafeSshProperties().getStartupSnippet().getExpression());

        // quitting the editor ends the session through the command's "exit"
        SessionManager.getInstance().getTerminalSession(editor).sendInput(":q\r");
        // ":q" with a carriage return quits vi. vi then removes its swap file, and the trailing
        // exit disconnects the session.
        waitFor(() -> !swap.exists() && !SessionManager.getInstance().getTerminalSession(editor).isConnected());
    }
}
