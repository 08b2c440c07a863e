package com.server.auditor.ssh.client.models.properties;

import java.io.Serializable;

/** Settings shared by the remote protocols (SSH, Telnet): the port. */
public abstract class ConnectionRemoteProperties implements Serializable {
    private Integer port;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
