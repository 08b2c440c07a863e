package com.valmenex.termius.libtermius.wrappers.sftp;

/** State of the SFTP subsystem a LibTermiusSshClient opens after authentication. */
public interface OnSftpStateChanged {
    void onReady();

    void onFailed();
}
