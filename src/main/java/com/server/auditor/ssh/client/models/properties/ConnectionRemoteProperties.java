/*
 * Adds a port, identity and proxy to the shared connection settings. Subclasses supply the default
 * port, and the user and password are read through the identity.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;

/**
 * A connection to a remote port: the port, the identity (user, password, key) and a proxy.
 */
public abstract class ConnectionRemoteProperties extends ConnectionProperties {

    private Integer port;
    private Identity identity;
    private Proxy proxy;

    public ConnectionRemoteProperties() {
    }

    /**
     * Identity and proxy are copied by reference, so the copy and the original share them and a
     * change to either object shows in both.
     */
    public ConnectionRemoteProperties(ConnectionRemoteProperties other) {
        super(other);
        port = other.port;
        identity = other.identity;
        proxy = other.proxy;
    }

    protected abstract int getDefaultPort();

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * A null port gives the subclass default, e.g. 22 for SSH and 23 for Telnet.
     */
    public int getPortOrDefaultValue() {
        return port != null ? port : getDefaultPort();
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Null when no identity is set; the same holds for the password.
     */
    public String getUser() {
        return identity != null ? identity.getUsername() : null;
    }

    public String getPassword() {
        return identity != null ? identity.getPassword() : null;
    }
}
