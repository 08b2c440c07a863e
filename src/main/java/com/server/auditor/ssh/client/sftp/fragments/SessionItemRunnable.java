/*
 * Defers showing a panel session. When run, it asks the session callback to show the session
 * captured at construction, so the call can be posted and run later.
 */
package com.server.auditor.ssh.client.sftp.fragments;

public final class SessionItemRunnable implements Runnable {
    private final SftpFragment.SftpSessionHandler.SftpSessionCallback owner;
    private final SftpListOwner session;

    public SessionItemRunnable(SftpFragment.SftpSessionHandler.SftpSessionCallback owner, SftpListOwner session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void run() {
        owner.showSession(session);
    }
}
