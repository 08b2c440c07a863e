package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.aws.bucketimport.AwsCredentialsViewModel;
import com.server.auditor.ssh.client.aws.bucketimport.AwsImportFragment2;

/**
 * The cloud import screen that the account screen opens: "action_aws" imports EC2 instances as
 * hosts (the forget-credentials item offered when keys are stored); the import ends with RESULT_OK
 * and a "message" extra. No other provider's import is in the app, so another action closes at once.
 */
public class CloudServersActivity extends AppCompatActivity {

    public static final String ACTION_AWS = "action_aws";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ACTION_AWS.equals(getIntent().getAction())) {
            finish();
            return;
        }
        setContentView(R.layout.cloud_servers_activity);
        setTitle(R.string.import_aws_hosts);
        if (savedInstanceState == null) {
            AwsCredentialsViewModel credentials = new ViewModelProvider(this).get(AwsCredentialsViewModel.class);
            boolean stored = !TextUtils.isEmpty(credentials.getAccessKey().getValue());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, AwsImportFragment2.newInstance(stored))
                    .commit();
        }
    }
}
