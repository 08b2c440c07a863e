/*
 * Adapts the progress dialog's cancel callback to the SFTP session handler. It carries the
 * connection and panel session captured at construction, so the handler knows which connection
 * attempt was cancelled.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.connectivity.progress.ConnectionProgressDialog;
import com.server.auditor.ssh.client.models.connections.Connection;

public final class ConnectionCancelListener implements ConnectionProgressDialog.CancelListener {
    private final SftpFragment.SftpSessionHandler owner;
    private final Connection connection;
    private final SftpListOwner session;

    public ConnectionCancelListener(SftpFragment.SftpSessionHandler owner, Connection connection,
            SftpListOwner session) {
        this.owner = owner;
        this.connection = connection;
        this.session = session;
    }

    @Override
    public final void onCancel() {
        // Forwards the exact pair given to the constructor; nothing is checked or changed here.
        owner.onConnectionCancelled(connection, session);
    }
}
