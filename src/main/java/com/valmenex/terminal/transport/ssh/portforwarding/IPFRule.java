package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * A port forwarding rule: type "Local Rule" (listen on boundAddress:localPort here, connect to
 * host:remotePort from the server), "Remote Rule" (listen on boundAddress:remotePort on the
 * server, connect to host:localPort from here) or "Dynamic Rule" (SOCKS proxy on
 * boundAddress:localPort here, connections made from the server).
 */
public interface IPFRule {
    String getType();

    String getBoundAddress();

    Integer getLocalPort();

    Integer getRemotePort();

    String getHost();
}
