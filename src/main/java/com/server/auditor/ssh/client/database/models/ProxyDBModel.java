/*
 * Plain holder for one proxy row: a type, host, port and optional identity id, each with a getter
 * and setter.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the proxy table (a proxy command for SSH configs).
 */
public class ProxyDBModel extends BaseDBModel {

    private String type;
    private String host;
    /**
     * A primitive int, so an unset port is 0 and never null, unlike the boxed identityId.
     */
    private int port;
    private Long identityId;

    public ProxyDBModel() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }
}
