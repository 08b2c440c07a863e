/*
 * Protocol of a connection; both_ssh_telnet marks one holding SSH and Telnet settings.
 */
package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    ssh,
    telnet,
    local,
    both_ssh_telnet
}
