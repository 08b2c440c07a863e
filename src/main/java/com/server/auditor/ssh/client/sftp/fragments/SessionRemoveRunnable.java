/*
 * Defers removing a panel session. When run, it asks the session callback to remove the session
 * captured at construction, so the removal can be posted and run later.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SessionRemoveRunnable implements Runnable {
    private final SftpFragment.SftpSessionHandler.SftpSessionCallback owner;
    private final SftpListOwner session;

    public SessionRemoveRunnable(SftpFragment.SftpSessionHandler.SftpSessionCallback owner, SftpListOwner session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() {
        owner.removeSession(session);
    }
}
