package com.server.auditor.ssh.client.sftp.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import sshserver.SshServerRule;
import testsupport.Hosts;

/**
 * The SFTP screen against an in-process MINA SSHD server with its SFTP subsystem: connect the right
 * panel to a saved host, list, make, rename and delete a folder, upload a device file and
 * download it back with the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpFragmentTest {

    /**
     * Supplies the folder that serves as the remote file system; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder mFolders = new TemporaryFolder();

    /**
     * Shared with the server. startServer sets its default home directory for each test, so each
     * login lands in that test's remote folder, and the panel shows that folder as /.
     */
    private final VirtualFileSystemFactory mRemoteFiles = new VirtualFileSystemFactory();
    @Rule
    public final SshServerRule mServer = new SshServerRule().shell("/bin/sh", "-i").sessionService().with(server -> {
        server.setFileSystemFactory(mRemoteFiles);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    });
    private File mRemoteRoot;

    @Before
    public void startServer() throws Exception {
        // JUnit rules wrap @Before methods, so the temporary folder already exists here.
        mRemoteRoot = mFolders.newFolder("remote");
        mRemoteFiles.setDefaultHomeDir(mRemoteRoot.toPath());
    }

    @After
    public void stopServer() {
        // SessionManager outlives the test: its sessions go with it (the rule then unbinds the service)
        SessionManager.getInstance().disconnectAllSessions();
        idle();
    }

    /**
     * Saves the host with the password the server accepts; the wrong-password test shows that any
     * other value is refused.
     */
    private void saveHost() {
        saveHost("secret");
    }

    /**
     * Writes the identity, then the SSH config, then the host, because each row references the id
     * returned by the previous insert; the address and the config port point at the test server.
     */
    private void saveHost(String password) {
        IdentityDBModel identity = new IdentityDBModel();
        identity.setTitle("");
        identity.setUsername("user");
        identity.setPassword(password);
        long identityId = App.getInstance().getIdentityDBAdapter().putItem(identity);
        SshRemoteConfigDBModel config = new SshRemoteConfigDBModel();
        config.setPort(mServer.getPort());
        config.setIdentityId(identityId);
        long configId = App.getInstance().getSshConfigDBAdapter().putItem(config);
        HostDBModel host = new HostDBModel();
        host.setTitle("Test server");
        host.setAddress("127.0.0.1");
        host.setSshConfigId(configId);
        App.getInstance().getHostDBAdapter().putItem(host);
    }

    /**
     * Measures and lays out at a fixed 1600 by 2400 size, so RecyclerViews create their child
     * rows; rows that fall outside this area are not found.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1600, 2400);
    }

    /** The row showing the given name in a panel, or null. */
    static View row(SftpPanel panel, String name) {
        RecyclerView list = panel.getView().findViewById(R.id.sftp_list);
        // Lays out the whole window first, so the list's children reflect the latest adapter data;
        // folder names carry a trailing slash, so callers pass, for example, docs/ to find a
        // folder.
        layout(panel.getView().getRootView());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.sftp_item_name);
            if (name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Long-presses the named row and clicks the menu entry at the given index; these tests use 0
     * to transfer, 2 to rename and 3 to delete. The assertion message names the row that was not
     * found.
     */
    static void chooseAction(SftpPanel panel, String name, int action) {
        View row = row(panel, name);
        assertNotNull(name, row);
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        idle();
    }

    /**
     * Fills the latest dialog's text field and presses its positive button, then runs the looper
     * so the work the button posts gets going.
     */
    static void typeAndConfirm(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.editTextDialog);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void browseMakeRenameDeleteUploadAndDownload() throws Exception {
        saveHost();
        Files.write(new File(mRemoteRoot, "notes.txt").toPath(), "hello".getBytes());
        new File(mRemoteRoot, "docs").mkdir();
        byte[] content = new byte[200000];
        new Random(3).nextBytes(content);
        File localFile = new File(Environment.getExternalStorageDirectory(), "upload.bin");
        Files.write(localFile.toPath(), content);

        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            FragmentActivity activity = controller.get();
            SftpFragment fragment = SftpPanelsTest.openSftp(controller);
            SftpPanel local = fragment.leftPanel;
            SftpPanel remote = fragment.rightPanel;
            layout(activity.getWindow().getDecorView());
            // The device file written above must already be listed in the left panel.
            assertNotNull(row(local, "upload.bin"));

            // connect the right panel to the saved host and see its home folder
            remote.getView().findViewById(R.id.sftp_connect).performClick();
            // Picking item 1 of the connect dialog connects the saved host, as the title check
            // below confirms.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            waitFor(() -> row(remote, "notes.txt") != null);
            assertEquals("Test server", ((TextView) remote.getView().findViewById(R.id.sftp_panel_title)).getText().toString());
            // The server's home is the remote folder, which the panel shows as /.
            assertEquals("/", ((TextView) remote.getView().findViewById(R.id.sftp_path)).getText().toString());
            assertNotNull(row(remote, "docs/"));

            // an empty folder name is refused; a named one is made
            remote.getView().findViewById(R.id.sftp_new_folder).performClick();
            // A name made only of spaces counts as empty, so it is refused with a toast and
            // nothing is created.
            typeAndConfirm("  ");
            assertEquals("The name can't be empty", ShadowToast.getTextOfLatestToast());
            remote.getView().findViewById(R.id.sftp_new_folder).performClick();
            typeAndConfirm("made");
            waitFor(() -> row(remote, "made/") != null);
            assertTrue(new File(mRemoteRoot, "made").isDirectory());

            // rename it: the dialog starts with the old name
            chooseAction(remote, "made/", 2);
            AlertDialog renameDialog = ShadowAlertDialog.getLatestAlertDialog();
            // The rename dialog starts with the folder name without its trailing slash.
            assertEquals("made", ((EditText) renameDialog.findViewById(R.id.editTextDialog)).getText().toString());
            typeAndConfirm("renamed");
            waitFor(() -> row(remote, "renamed/") != null);
            // The old directory must be gone, so the rename moved the folder rather than copying
            // it.
            assertFalse(new File(mRemoteRoot, "made").exists());

            // open it and go back
            row(remote, "renamed/").performClick();
            // Opening the folder moves the path to /renamed; back returns to the home listing.
            waitFor(() -> "/renamed".equals(((TextView) remote.getView().findViewById(R.id.sftp_path)).getText().toString()));
            remote.getView().findViewById(R.id.sftp_back).performClick();
            waitFor(() -> row(remote, "notes.txt") != null);

            // delete it, with a file inside, after confirming
            Files.write(new File(mRemoteRoot, "renamed/inner.txt").toPath(), "x".getBytes());
            chooseAction(remote, "renamed/", 3);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> row(remote, "renamed/") == null);
            assertFalse(new File(mRemoteRoot, "renamed").exists());

            // upload the device file to the host
            chooseAction(local, "upload.bin", 0);
            waitFor(() -> row(remote, "upload.bin") != null);
            assertArrayEquals(content, Files.readAllBytes(new File(mRemoteRoot, "upload.bin").toPath()));
            // Once the uploaded row is listed, the progress panel must already be hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.sftp_progress_panel).getVisibility());

            // download it back after the device copy is gone
            assertTrue(localFile.delete());
            local.refresh();
            chooseAction(remote, "upload.bin", 0);
            waitFor(() -> row(local, "upload.bin") != null);
            assertArrayEquals(content, Files.readAllBytes(localFile.toPath()));

            // disconnect empties the panel
            remote.getView().findViewById(R.id.sftp_connect).performClick();
            // Pressing connect on a connected panel disconnects it and clears its rows.
            waitFor(() -> row(remote, "notes.txt") == null);
            assertEquals("Connect", ((TextView) remote.getView().findViewById(R.id.sftp_connect)).getText().toString());
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLeavesThePanelEmpty() throws Exception {
        // The saved password differs from the server's, so authentication fails.
        saveHost("wrong");
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment fragment = SftpPanelsTest.openSftp(controller);
            SftpPanel remote = fragment.rightPanel;
            remote.getView().findViewById(R.id.sftp_connect).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // Waits for any toast, then requires that it starts with the authentication failure
            // text.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth fail"));
            // The title falls back to its prompt and the host picker is closed, so the panel is
            // left with no connection.
            assertEquals("Choose a host to connect to",
                    ((TextView) remote.getView().findViewById(R.id.sftp_panel_title)).getText().toString());
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }
}
