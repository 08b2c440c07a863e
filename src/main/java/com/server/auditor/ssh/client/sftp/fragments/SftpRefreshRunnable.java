/*
 * Defers a refresh of the fragment's file panels; each run calls refreshPanels on the fragment
 * given at construction.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SftpRefreshRunnable implements Runnable {
    private final SftpFragment fragment;

    public SftpRefreshRunnable(SftpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.refreshPanels();
    }
}
