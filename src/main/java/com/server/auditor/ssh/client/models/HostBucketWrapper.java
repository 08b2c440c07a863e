package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

/** An S3 bucket offered for a file panel, with the keys and region to reach it. */
public class HostBucketWrapper {

    private final SftpFragment.S3Connection mS3Connection;

    public HostBucketWrapper(SftpFragment.S3Connection s3Connection) {
        mS3Connection = s3Connection;
    }

    public SftpFragment.S3Connection getS3Connection() {
        return mS3Connection;
    }
}
