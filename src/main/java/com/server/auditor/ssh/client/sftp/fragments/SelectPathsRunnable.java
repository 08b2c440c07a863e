/*
 * Defers a multi-path selection. When run, it passes the owner one path and a list of paths, both
 * fixed at construction, to selectPaths in that order.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import java.util.List;

public final class SelectPathsRunnable implements Runnable {
    private final SftpListOwner.SftpPathOwner owner;
    private final String path;
    private final List paths;

    public SelectPathsRunnable(SftpListOwner.SftpPathOwner owner, String path, List paths) {
        this.owner = owner;
        this.path = path;
        this.paths = paths;
    }

    @Override
    public final void run() {
        owner.selectPaths(path, paths);
    }
}
