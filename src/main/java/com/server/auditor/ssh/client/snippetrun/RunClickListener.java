package com.server.auditor.ssh.client.snippetrun;

import com.server.auditor.ssh.client.listeners.SessionConnectListener;

/**
 * A host's snippet session connected: it joins the run screen's list and its status is checked.
 */
final class RunClickListener implements SessionConnectListener {
    private final SnippetRunFragment fragment;

    RunClickListener(SnippetRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnected(int connectionId) {
        fragment.addActiveConnection(connectionId);
        fragment.onConnectionSelected(connectionId);
    }
}
