/*
 * Defers a delete of one path: when run, it hands the path fixed at construction to the owner's
 * deletePath.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class DeletePathRunnable implements Runnable {
    private final SftpListOwner.SftpPathOwner owner;
    private final String path;

    public DeletePathRunnable(SftpListOwner.SftpPathOwner owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        owner.deletePath(path);
    }
}
