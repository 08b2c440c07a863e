package com.server.auditor.ssh.client.fragments.hostngroups.aws.buckets;

import com.server.auditor.ssh.client.models.HostBucketWrapper;

/** Told of the S3 bucket the user chose to open. */
public interface HostBucketCallback {
    void onBucketSelected(HostBucketWrapper bucket);
}
