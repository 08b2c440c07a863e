package com.server.auditor.ssh.client.sftp;

/** The total size of the chosen entries of a panel. */
public interface OnSftpCalcSizeListener {
    void onSizeCalculated(long size);
}
