/*
 * Holds a proxy's kind, address, port and login identity, and is serializable along with the SSH
 * settings that refer to it. The constructor leaves id null, so it is set only through setId.
 */
package com.server.auditor.ssh.client.models.proxy;

import com.server.auditor.ssh.client.models.Identity;

import java.io.Serializable;

/**
 * A proxy an SSH connection goes through (one proxy row, with its identity read in).
 */
public class Proxy implements Serializable {

    private Long id;
    private ProxyType type;
    private String host;
    private int port;
    private Identity identity;

    public Proxy() {
    }

    public Proxy(ProxyType type, String host, int port, Identity identity) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.identity = identity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProxyType getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Identity getIdentity() {
        return identity;
    }

    @Override
    public String toString() {
        // A port of 0 or below prints only the host; port 8080 prints host:8080.
        return port > 0 ? host + ":" + port : host;
    }
}
