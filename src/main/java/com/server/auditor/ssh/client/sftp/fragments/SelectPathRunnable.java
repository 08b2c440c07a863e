/*
 * Defers selecting one path: when run, it hands the path fixed at construction to the owner's
 * selectPath.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SelectPathRunnable implements Runnable {
    private final SftpListOwner.SftpPathOwner owner;
    private final String path;

    public SelectPathRunnable(SftpListOwner.SftpPathOwner owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        owner.selectPath(path);
    }
}
