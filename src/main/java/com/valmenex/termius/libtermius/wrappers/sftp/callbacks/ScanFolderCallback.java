package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

/** Called once a folder scan has listed every level. */
public interface ScanFolderCallback {
    void scanFinished();
}
