/*
 * Adapts the generic SftpManager to a session backed by an S3 bucket. It passes no SSH connection
 * to the superclass, reports itself as an S3 manager, and hands storage-class reads and changes
 * straight to the session, whose answers arrive through the listener passed in.
 */
package com.server.auditor.ssh.client.sftp.aws.managers;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.transfer.S3Operations;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

/** The manager of a panel that shows an S3 bucket through its file-system session. */
public class S3SftpManager extends SftpManager {

    public S3SftpManager(FileSystemSession fileSystemSession, long id) {
        super(fileSystemSession, id, null);
    }

    public AmazonS3Client getClient() {
        return mFileSystemSession.getS3Client();
    }

    public Bucket getBucket() {
        return mFileSystemSession.getS3Bucket();
    }

    @Override
    public String getBucketName() {
        // Read through the session on each call; SftpPanel builds this manager only for a session
        // whose S3 bucket is non-null.
        return getBucket().getName();
    }

    @Override
    public boolean isS3Manager() {
        return true;
    }

    @Override
    public void getStorageClass(String path, S3Operations.OnS3ResponseListener setter) {
        mFileSystemSession.getStorageClass(path, setter);
    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, S3Operations.OnS3ResponseListener setter) {
        mFileSystemSession.changeStorageClass(path, storageClass, setter);
    }
}
