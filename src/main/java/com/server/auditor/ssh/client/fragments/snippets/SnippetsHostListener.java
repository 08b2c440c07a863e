/*
 * Receives a host chosen through the host selector and hands it to the fragment's selectHost,
 * adding no logic of its own.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.hostngroups.selection.HostSelector.HostSelectionListener;
import com.server.auditor.ssh.client.models.Host;

public final class SnippetsHostListener implements HostSelectionListener {
    private final SnippetsListFragment fragment;

    public SnippetsHostListener(SnippetsListFragment snippetsFragment) {
        this.fragment = snippetsFragment;
    }

    @Override
    public final void onHostSelected(Host host) {
        this.fragment.selectHost(host);
    }
}
