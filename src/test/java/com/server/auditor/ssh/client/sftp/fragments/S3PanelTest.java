/*
 * Opens an S3 bucket in the right panel of the SFTP screen and checks listing, folder creation and
 * transfers in both directions against a local S3 server whose buckets are plain directories. Each
 * test seeds the bucket directory on disk and opens the SFTP fragment. It then hands the bucket to
 * the panel through the same callback the AWS bucket picker uses, with the rule's fixed
 * credentials and a region. Rows are found and actions chosen with helpers from SftpFragmentTest,
 * and each asynchronous step is awaited by polling the panels. The two failure tests remove the
 * bucket or the object after listing and require only that the transfer's progress panel goes
 * away.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.chooseAction;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.row;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.typeAndConfirm;
import static testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;


import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import s3server.S3ProxyRule;
import testsupport.Hosts;

/** An S3 bucket (on s3proxy, on this machine) opened in a panel of the SFTP screen as a file system. */
@RunWith(RobolectricTestRunner.class)
public class S3PanelTest {

    /**
     * A fresh S3 server for each test; bucket(name) returns the directory that backs that bucket.
     */
    @Rule
    public S3ProxyRule s3 = new S3ProxyRule();

    @Test
    public void bucketListMakeFolderUploadAndDownload() throws Exception {
        File bucketDir = s3.bucket("files");
        Files.write(new File(bucketDir, "readme.txt").toPath(), "read me".getBytes());
        // 150000 random bytes from a fixed seed give every run the same data, and any dropped or
        // reordered byte fails the array comparison.
        byte[] content = new byte[150000];
        new Random(5).nextBytes(content);
        // Files in external storage are listed in the left, local panel.
        File localFile = new File(Environment.getExternalStorageDirectory(), "photo.bin");
        Files.write(localFile.toPath(), content);

        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment fragment = SftpPanelsTest.openSftp(controller);
            SftpPanel local = fragment.leftPanel;
            SftpPanel bucket = fragment.rightPanel;

            // the bucket chosen on the AWS screen opens in the right panel
            fragment.getBucketCallback(bucket).onBucketSelected(new HostBucketWrapper(new SftpFragment.S3Connection(
                    S3ProxyRule.ACCESS_KEY, S3ProxyRule.SECRET_KEY, new Bucket("files"), "us-east-1")));
            // Listing runs asynchronously; the seeded object showing up as a row means the bucket
            // opened.
            waitFor(() -> row(bucket, "readme.txt") != null);
            assertEquals("files", ((TextView) bucket.getView().findViewById(R.id.sftp_panel_title)).getText().toString());

            // a folder is an empty marker object
            bucket.getView().findViewById(R.id.sftp_new_folder).performClick();
            typeAndConfirm("albums");
            // The folder row carries a trailing slash, and the server keeps the folder under the
            // bucket directory as albums.
            waitFor(() -> row(bucket, "albums/") != null);
            assertTrue(new File(bucketDir, "albums").exists());

            // upload a device file into the bucket
            chooseAction(local, "photo.bin", 0);
            waitFor(() -> row(bucket, "photo.bin") != null);
            assertArrayEquals(content, Files.readAllBytes(new File(bucketDir, "photo.bin").toPath()));

            // and download it back
            assertTrue(localFile.delete());
            local.refresh();
            chooseAction(bucket, "photo.bin", 0);
            // The download writes the file in place, so its length reaching 150000 is taken as
            // completion before the bytes are compared.
            waitFor(() -> localFile.length() == content.length);
            assertArrayEquals(content, Files.readAllBytes(localFile.toPath()));
        }
    }

    @Test
    public void uploadIntoARemovedBucketEnds() throws Exception {
        File bucketDir = s3.bucket("gone");
        Files.write(new File(bucketDir, "readme.txt").toPath(), "read me".getBytes());
        Files.write(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "note".getBytes());

        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment fragment = SftpPanelsTest.openSftp(controller);
            fragment.getBucketCallback(fragment.rightPanel).onBucketSelected(new HostBucketWrapper(new SftpFragment.S3Connection(
                    S3ProxyRule.ACCESS_KEY, S3ProxyRule.SECRET_KEY, new Bucket("gone"), "us-east-1")));
            waitFor(() -> row(fragment.rightPanel, "readme.txt") != null);

            // the bucket goes away before the upload: S3 refuses it and the transfer ends
            FileUtils.deleteDirectory(bucketDir);
            chooseAction(fragment.leftPanel, "note.txt", 0);
            View progress = fragment.requireView().findViewById(R.id.sftp_progress_panel);
            // The progress panel turning hidden is the sign that the failed transfer was ended.
            waitFor(() -> progress.getVisibility() == View.GONE);
        }
    }

    @Test
    public void downloadOfARemovedObjectEnds() throws Exception {
        // The object is written straight into the backing directory of a bucket named stale.
        File object = new File(s3.bucket("stale"), "readme.txt");
        Files.write(object.toPath(), "read me".getBytes());

        try (ActivityController<SshNavigationDrawerActivity> controller = Hosts.mainScreen()) {
            SftpFragment fragment = SftpPanelsTest.openSftp(controller);
            fragment.getBucketCallback(fragment.rightPanel).onBucketSelected(new HostBucketWrapper(new SftpFragment.S3Connection(
                    S3ProxyRule.ACCESS_KEY, S3ProxyRule.SECRET_KEY, new Bucket("stale"), "us-east-1")));
            waitFor(() -> row(fragment.rightPanel, "readme.txt") != null);

            // the object goes away before the download: S3 refuses it and the transfer ends
            assertTrue(object.delete());
            chooseAction(fragment.rightPanel, "readme.txt", 0);
            View progress = fragment.requireView().findViewById(R.id.sftp_progress_panel);
            waitFor(() -> progress.getVisibility() == View.GONE);
        }
    }
}
