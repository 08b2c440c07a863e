package com.server.auditor.ssh.client.models.connections;

/** The protocol a connection uses. */
public enum ConnectionType {
    ssh,
    telnet,
    local
}
