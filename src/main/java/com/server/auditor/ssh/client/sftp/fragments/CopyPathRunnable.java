/*
 * Defers a copy of one path: when run, it hands the path fixed at construction to the owner's
 * copyPath.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class CopyPathRunnable implements Runnable {
    private final SftpListOwner.SftpPathOwner owner;
    private final String path;

    public CopyPathRunnable(SftpListOwner.SftpPathOwner owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        owner.copyPath(path);
    }
}
