/*
 * Posted by expandSsh so that checking the SSH section box happens later, on the view's message
 * queue.
 */
package com.server.auditor.ssh.client.editor;

public final class SshCheckRunnable implements Runnable {

    public SshCheckRunnable(HostEditorBaseFragment fragment) {
        this.fragment = fragment;
    }

    private final HostEditorBaseFragment fragment;

    public final void run() {
        fragment.checkSsh();
    }

}
