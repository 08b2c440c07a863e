package com.server.auditor.ssh.client.transfer;

import com.amazonaws.services.s3.model.StorageClass;

/** Operations only an S3 bucket has. */
public final class S3Operations {

    private S3Operations() {
    }

    /** The answer to reading or changing the storage class of an object. */
    public interface OnS3ResponseListener {
        void onStorageClassChanged(StorageClass storageClass);

        void onStorageClassFailed();
    }
}
