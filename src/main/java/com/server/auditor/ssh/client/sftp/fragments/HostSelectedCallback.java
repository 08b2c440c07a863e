/*
 * Turns a host chosen in the host picker into a connect request. The handler receives the panel
 * session fixed at construction first, then the chosen host.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.fragments.hostngroups.picker.HostPicker;
import com.server.auditor.ssh.client.models.Host;

public final class HostSelectedCallback implements HostPicker.HostSelectionListener {
    private final SftpFragment.SftpSessionHandler owner;
    private final SftpListOwner session;

    public HostSelectedCallback(SftpFragment.SftpSessionHandler owner, SftpListOwner session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final void onHostSelected(Host host) {
        owner.connectToHost(session, host);
    }
}
