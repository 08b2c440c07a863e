/*
 * Defers a boolean update: when run, it passes the flag value fixed at construction to the owner's
 * setFlag.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SetFlagRunnable implements Runnable {
    private final SftpListOwner.SftpPathOwner owner;
    private final boolean flag;

    public SetFlagRunnable(SftpListOwner.SftpPathOwner owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        owner.setFlag(flag);
    }
}
