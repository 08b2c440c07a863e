/*
 * Posted by expandTelnet so that checking the Telnet section box happens later, on the view's
 * message queue.
 */
package com.server.auditor.ssh.client.editor;

public final class TelnetCheckRunnable implements Runnable {

    public TelnetCheckRunnable(HostEditorBaseFragment fragment) {
        this.fragment = fragment;
    }

    private final HostEditorBaseFragment fragment;

    public final void run() {
        fragment.checkTelnet();
    }

}
