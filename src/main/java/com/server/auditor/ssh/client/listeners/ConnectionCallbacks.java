/*
 * Told when a connection it watches has changed.
 */
package com.server.auditor.ssh.client.listeners;

import com.server.auditor.ssh.client.models.connections.Connection;

public interface ConnectionCallbacks {
    void onConnectionChanged(Connection connection);
}
