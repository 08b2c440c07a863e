/*
 * Drives the drawer's SFTP screen end to end, with real SFTP servers and an S3 endpoint standing
 * behind its two panels. Each test first writes files into a temporary folder that serves as one
 * server's home, or into a bucket folder of the S3 rule. It then connects a panel through the
 * Connect chooser, waits for the rows to appear, runs a file action, and checks the result on disk
 * or in the panel. The rules start both servers before the @Before method runs, so the hosts saved
 * there are reachable when each test opens the main screen.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.chooseAction;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.layout;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.row;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.typeAndConfirm;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.bucketimport.AwsCredentialsViewModel;
import com.server.auditor.ssh.client.aws.bucketimport.AwsS3BucketsFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import s3server.S3ProxyRule;
import sshserver.SshServerRule;
import testsupport.Hosts;

/**
 * The drawer's SFTP screen with either panel connected to the device, a host (two in-process MINA
 * SSHD servers with SFTP) or an S3 bucket (s3proxy): copies between hosts and between a bucket and
 * a host, a remote file's mode, the S3 keys and buckets screens of the panel's chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpPanelsTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    @Rule
    public S3ProxyRule s3 = new S3ProxyRule();

    /**
     * Each factory becomes its server's file system, and saveHosts points its default home at a
     * fresh folder, so a file written under firstRoot shows up at the top of First's listing.
     */
    private final VirtualFileSystemFactory firstFiles = new VirtualFileSystemFactory();
    private final VirtualFileSystemFactory secondFiles = new VirtualFileSystemFactory();
    /**
     * Both servers get the stock SFTP subsystem on top of their own virtual file system, so a
     * panel lists the matching temporary folder. Only the first one is also built with
     * sessionService().
     */
    @Rule
    public final SshServerRule first = new SshServerRule().sessionService().with(server -> {
        server.setFileSystemFactory(firstFiles);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    });
    @Rule
    public final SshServerRule second = new SshServerRule().with(server -> {
        server.setFileSystemFactory(secondFiles);
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    });
    private File firstRoot;
    private File secondRoot;

    /**
     * Runs inside the rules, so the temporary folders exist and both servers are listening. Saving
     * the hosts "First" and "Second" here makes them entries of every panel's chooser.
     */
    @Before
    public void saveHosts() throws Exception {
        firstRoot = folders.newFolder("first");
        firstFiles.setDefaultHomeDir(firstRoot.toPath());
        secondRoot = folders.newFolder("second");
        secondFiles.setDefaultHomeDir(secondRoot.toPath());
        Hosts.saveHost(first.host("First"));
        Hosts.saveHost(second.host("Second"));
    }

    /** The main screen with the drawer's SFTP section open. */
    static SftpFragment openSftp(ActivityController<SshNavigationDrawerActivity> controller) {
        // Opening the section goes through the drawer's menu action, as a tap would. The idle()
        // lets the fragment transaction finish before content_frame is read.
        NavigationView drawer = controller.get().findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.section_sftp, 0);
        idle();
        return (SftpFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the panel's Connect and picks the named entry of its chooser. */
    private static void connect(SftpPanel panel, String choice) {
        // Tapping Connect shows the chooser as the newest AlertDialog. Its item labels are then
        // collected as strings so the choice can be found by name.
        panel.getView().findViewById(R.id.sftp_connect).performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> items = new ArrayList<>();
        for (CharSequence item : chooser.getItems()) {
            items.add(item.toString());
        }
        // The choice must be one of the chooser's labels, because indexOf returns -1 for a name
        // that is not there.
        chooser.clickOnItem(items.indexOf(choice));
        idle();
    }

    private static String title(SftpPanel panel) {
        return ((TextView) panel.getView().findViewById(R.id.sftp_panel_title)).getText().toString();
    }

    /**
     * Returns an empty list while the screen has no recycler_view yet, for example while the keys
     * form is still showing. This lets a waitFor keep polling instead of failing.
     */
    private static List<String> buckets(View root) {
        List<String> names = new ArrayList<>();
        RecyclerView list = root.findViewById(R.id.recycler_view);
        if (list == null) {
            return names;
        }
        // The root is laid out first so the list has child rows to read. Only the rows that are
        // laid out are counted.
        layout(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.bucket_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void fileCopiesFromOneHostToAnother() throws Exception {
        // The left panel starts on the device. The copy's source is First's home and its target is
        // Second's inbox folder.
        Files.write(new File(firstRoot, "report.txt").toPath(), "report".getBytes());
        new File(secondRoot, "inbox").mkdir();
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment sftp = openSftp(controller);
            assertEquals("Local", title(sftp.leftPanel));
            connect(sftp.leftPanel, "First");
            waitFor(() -> row(sftp.leftPanel, "report.txt") != null);
            assertEquals("First", title(sftp.leftPanel));
            connect(sftp.rightPanel, "Second");
            // Folder rows carry a trailing slash, so "inbox/" is the folder and "inbox" would not
            // match.
            waitFor(() -> row(sftp.rightPanel, "inbox/") != null);
            assertEquals("Second", title(sftp.rightPanel));
            row(sftp.rightPanel, "inbox/").performClick();
            // A ".." row appears only once the panel is inside a subfolder, so it shows that the
            // click opened inbox.
            waitFor(() -> row(sftp.rightPanel, "..") != null);

            // Action 0 of report.txt copies it into the other panel's current folder. That is why
            // the file is expected under inbox on Second's disk and as a row in the right panel.
            chooseAction(sftp.leftPanel, "report.txt", 0);
            waitFor(() -> row(sftp.rightPanel, "report.txt") != null);
            assertArrayEquals("report".getBytes(), Files.readAllBytes(new File(secondRoot, "inbox/report.txt").toPath()));

            // the left panel goes back to the device
            sftp.leftPanel.getView().findViewById(R.id.sftp_connect).performClick();
            waitFor(() -> "Choose a host to connect to".equals(title(sftp.leftPanel)));
            connect(sftp.leftPanel, "Local");
            assertEquals("Local", title(sftp.leftPanel));
        }
    }

    @Test
    public void uploadIntoARemovedRemoteFolderEnds() throws Exception {
        File inbox = new File(secondRoot, "inbox");
        inbox.mkdir();
        // This file is in the device folder the left panel starts on, so it can be uploaded
        // without connecting the left panel.
        Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "report".getBytes());
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment sftp = openSftp(controller);
            connect(sftp.rightPanel, "Second");
            waitFor(() -> row(sftp.rightPanel, "inbox/") != null);
            row(sftp.rightPanel, "inbox/").performClick();
            waitFor(() -> row(sftp.rightPanel, "..") != null);

            // the folder goes away before the upload: the server refuses the file and the transfer ends
            assertTrue(inbox.delete());
            chooseAction(sftp.leftPanel, "report.txt", 0);
            // The progress panel is taken from the SFTP fragment's view, not from a panel. The
            // test passes only once the failed transfer hides it again.
            View progress = sftp.requireView().findViewById(R.id.sftp_progress_panel);
            waitFor(() -> progress.getVisibility() == View.GONE);
        }
    }

    @Test
    public void closingOnePanelOfAHostLeavesTheOtherPanelOnIt() throws Exception {
        // Both panels open the same host. Disconnecting the left one must not end the session the
        // right one still uses.
        Files.write(new File(firstRoot, "report.txt").toPath(), "report".getBytes());
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment sftp = openSftp(controller);
            connect(sftp.leftPanel, "First");
            waitFor(() -> row(sftp.leftPanel, "report.txt") != null);
            connect(sftp.rightPanel, "First");
            waitFor(() -> row(sftp.rightPanel, "report.txt") != null);

            sftp.leftPanel.getView().findViewById(R.id.sftp_connect).performClick();
            waitFor(() -> "Choose a host to connect to".equals(title(sftp.leftPanel)));
            sftp.rightPanel.getView().findViewById(R.id.sftp_new_folder).performClick();
            // The right panel's new-folder dialog gets "made". The folder only appears if the
            // right panel's connection is still working after the left one closed.
            typeAndConfirm("made");
            waitFor(() -> row(sftp.rightPanel, "made/") != null);
            assertEquals("First", title(sftp.rightPanel));
        }
    }

    @Test
    public void remoteFileModeChanges() throws Exception {
        File script = new File(firstRoot, "run.sh");
        Files.write(script.toPath(), "echo".getBytes());
        // rw-r--r-- is 644 in octal (6 = rw-, 4 = r--, 4 = r--), which the mode dialog is expected
        // to show.
        Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment sftp = openSftp(controller);
            connect(sftp.rightPanel, "First");
            waitFor(() -> row(sftp.rightPanel, "run.sh") != null);

            // the dialog starts from the file's mode; a mode that is not octal is refused
            chooseAction(sftp.rightPanel, "run.sh", 5);
            EditText mode = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialog);
            assertEquals("644", mode.getText().toString());
            // 78 contains the digit 8, which octal does not have. So the dialog refuses it with a
            // toast and leaves the file unchanged.
            typeAndConfirm("78");
            assertEquals("Not an octal mode: 78", ShadowToast.getTextOfLatestToast());

            chooseAction(sftp.rightPanel, "run.sh", 5);
            // 640 gives 6 = rw-, 4 = r--, 0 = ---, so the file on disk becomes rw-r-----. It is
            // polled because the change happens on the server.
            typeAndConfirm("640");
            waitFor(() -> "rw-r-----".equals(permissions(script)));
        }
    }

    /**
     * Reads the file's POSIX mode as a string such as "rw-r-----". Any checked exception is
     * wrapped in an unchecked one so the call can sit inside the waitFor lambda.
     */
    private static String permissions(File file) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void s3KeysListBucketsAndAFileCopiesToAHost() throws Exception {
        // s3.bucket returns the bucket's folder, so writing into it puts readme.txt into bucket
        // "files". The second call makes an empty bucket "photos".
        Files.write(new File(s3.bucket("files"), "readme.txt").toPath(), "read me".getBytes());
        s3.bucket("photos");
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            FragmentActivity activity = controller.get();
            SftpFragment sftp = openSftp(controller);
            connect(sftp.rightPanel, "Amazon S3");
            // Choosing Amazon S3 replaces content_frame with a picker fragment, so the SFTP
            // fragment is no longer the one shown.
            Fragment picker = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            View root = picker.requireView();
            MaterialEditText access = root.findViewById(R.id.editForAccessKey);
            MaterialEditText secret = root.findViewById(R.id.editForSecretKey);

            // empty keys are refused on the spot
            root.findViewById(R.id.view_buckets_button).performClick();
            // With both fields empty, the error goes on the access key field and no request is
            // made.
            assertEquals(activity.getString(R.string.required_field), String.valueOf(access.getError()));

            // wrong keys: S3 refuses the listing and both fields say so
            access.setText(S3ProxyRule.ACCESS_KEY);
            secret.setText("not-the-secret");
            root.findViewById(R.id.view_buckets_button).performClick();
            String invalid = activity.getString(R.string.aws_s3_secret_token_invalid);
            waitFor(() -> invalid.equals(String.valueOf(secret.getError())));

            secret.setText(S3ProxyRule.SECRET_KEY);
            root.findViewById(R.id.view_buckets_button).performClick();
            // The list is polled until both buckets are there, because the listing is loaded after
            // the button tap.
            waitFor(() -> buckets(picker.requireView()).size() == 2);
            assertEquals(Arrays.asList("files", "photos"), buckets(picker.requireView()));
            // A fresh view model reads the keys back, which shows they were stored beyond the
            // picker fragment.
            assertEquals(S3ProxyRule.SECRET_KEY, new AwsCredentialsViewModel().getSecretKey().getValue());

            // a tap opens the bucket in the panel, back on the SFTP screen
            RecyclerView list = picker.requireView().findViewById(R.id.recycler_view);
            // Row 0 is "files", the first bucket in the order asserted above.
            list.getChildAt(0).performClick();
            idle();
            assertEquals(sftp, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            waitFor(() -> row(sftp.rightPanel, "readme.txt") != null);
            assertEquals("files", title(sftp.rightPanel));

            // a file of the bucket copies to a host
            connect(sftp.leftPanel, "First");
            waitFor(() -> "First".equals(title(sftp.leftPanel)));
            // Action 0 on a bucket file copies it to the left panel. The left panel sits at
            // First's home, so the file lands directly under firstRoot.
            chooseAction(sftp.rightPanel, "readme.txt", 0);
            waitFor(() -> row(sftp.leftPanel, "readme.txt") != null);
            assertArrayEquals("read me".getBytes(), Files.readAllBytes(new File(firstRoot, "readme.txt").toPath()));

            // with the keys saved the chooser goes straight to the buckets; forgetting them leads to the keys screen
            sftp.rightPanel.getView().findViewById(R.id.sftp_connect).performClick();
            connect(sftp.rightPanel, "Amazon S3");
            Fragment again = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // With keys saved, the picker's child container holds the bucket list straight away
            // instead of the keys form.
            Fragment bucketList = again.getChildFragmentManager().findFragmentById(R.id.container);
            assertEquals(AwsS3BucketsFragment.class, bucketList.getClass());
            bucketList.onOptionsItemSelected(new RoboMenuItem(R.id.forget_aws_credentials));
            // Forgetting the keys asks for confirmation first. Clicking the positive button clears
            // the stored access key to "" and brings the keys form back with an empty field.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("", new AwsCredentialsViewModel().getAccessKey().getValue());
            MaterialEditText accessAgain = again.requireView().findViewById(R.id.editForAccessKey);
            assertNotNull(accessAgain);
            assertEquals("", accessAgain.getText().toString());
        }
    }

    @Test
    public void savedKeysThatS3RefusesShowAnError() throws Exception {
        s3.bucket("files");
        // The keys are saved before the screen opens, so the chooser skips the form and the bucket
        // list's first load is refused by S3.
        new AwsCredentialsViewModel().saveKeys(S3ProxyRule.ACCESS_KEY, "not-the-secret");
        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment sftp = openSftp(controller);
            connect(sftp.rightPanel, "Amazon S3");
            Fragment picker = controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The child fragment in R.id.container is the bucket list that received the refusal.
            View list = picker.getChildFragmentManager().findFragmentById(R.id.container).requireView();
            String unreachable = controller.get().getString(R.string.network_is_unreachable);
            waitFor(() -> unreachable.equals(ShadowToast.getTextOfLatestToast()));
            // The refresh indicator must stop after the failed load, not keep spinning.
            assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        }
    }
}
