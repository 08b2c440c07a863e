package com.server.auditor.ssh.client.sftp.fragments;

import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.layout;
import static com.server.auditor.ssh.client.sftp.fragments.SftpFragmentTest.row;
import static testsupport.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static testsupport.MainLooper.idle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.bucketimport.AwsCredentialsViewModel;
import com.server.auditor.ssh.client.aws.bucketimport.AwsS3BucketsFragment;
import com.server.auditor.ssh.client.aws.bucketimport.S3BucketsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import s3server.S3ProxyRule;

/**
 * The AWS S3 screens against s3proxy on this machine: keys checked by listing the buckets, the
 * bucket list, a bucket opened in the SFTP screen's panel, the stored keys forgotten.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsBucketsTest {

    @Rule
    public S3ProxyRule s3 = new S3ProxyRule();

    private static List<String> buckets(View root) {
        List<String> names = new ArrayList<>();
        RecyclerView list = root.findViewById(R.id.recycler_view);
        if (list == null) {
            return names;
        }
        layout(root);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.bucket_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void keysListBucketsOpenOneAndForget() throws Exception {
        Files.write(new File(s3.bucket("files"), "readme.txt").toPath(), "read me".getBytes());
        s3.bucket("photos");

        try (ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup()) {
            SftpFragment sftp = new SftpFragment();
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, sftp).commitNow();
            S3BucketsFragment picker = S3BucketsFragment.factory.create(sftp.getBucketCallback(sftp.rightPanel));
            controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
            idle();
            View root = picker.requireView();
            MaterialEditText access = root.findViewById(R.id.editForAccessKey);
            MaterialEditText secret = root.findViewById(R.id.editForSecretKey);

            // empty keys are refused on the spot
            root.findViewById(R.id.view_buckets_button).performClick();
            assertEquals(controller.get().getString(R.string.required_field), String.valueOf(access.getError()));

            // wrong keys: S3 refuses the listing and both fields say so
            access.setText(S3ProxyRule.ACCESS_KEY);
            secret.setText("not-the-secret");
            root.findViewById(R.id.view_buckets_button).performClick();
            String invalid = controller.get().getString(R.string.aws_s3_secret_token_invalid);
            waitFor(() -> invalid.equals(String.valueOf(secret.getError())));

            secret.setText(S3ProxyRule.SECRET_KEY);
            root.findViewById(R.id.view_buckets_button).performClick();
            waitFor(() -> buckets(picker.requireView()).size() == 2);
            assertEquals(List.of("files", "photos"), buckets(picker.requireView()));
            assertEquals(S3ProxyRule.SECRET_KEY, new AwsCredentialsViewModel().getSecretKey().getValue());

            // a tap opens the bucket in the SFTP panel
            RecyclerView list = picker.requireView().findViewById(R.id.recycler_view);
            list.getChildAt(0).performClick();
            waitFor(() -> row(sftp.rightPanel, "readme.txt") != null);
            assertEquals("files", ((TextView) sftp.rightPanel.getView().findViewById(R.id.sftp_panel_title)).getText().toString());

            // forgetting the keys clears them and goes back to the keys screen
            Fragment bucketList = picker.getChildFragmentManager().findFragmentById(R.id.container);
            assertNotNull(bucketList);
            assertEquals(AwsS3BucketsFragment.class, bucketList.getClass());
            bucketList.onOptionsItemSelected(new RoboMenuItem(R.id.forget_aws_credentials));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("", new AwsCredentialsViewModel().getAccessKey().getValue());
            MaterialEditText accessAgain = picker.requireView().findViewById(R.id.editForAccessKey);
            assertNotNull(accessAgain);
            assertEquals("", accessAgain.getText().toString());
        }
    }
}
