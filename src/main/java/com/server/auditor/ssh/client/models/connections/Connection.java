package com.server.auditor.ssh.client.models.connections;

import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.io.Serializable;

/** A host to connect to: its address, protocol and the settings of that protocol. */
public class Connection implements Serializable {
    private long id;
    private String host;
    private ConnectionType type = ConnectionType.ssh;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;

    public Connection() {
    }

    public Connection(long id, String host) {
        this.id = id;
        this.host = host;
    }

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ConnectionType getType() {
        return type;
    }

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    /** The SSH settings, or empty ones (not attached) when the connection has none. */
    public SshProperties getSafeSshProperties() {
        return sshProperties != null ? sshProperties : new SshProperties();
    }

    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        if (sshProperties == null) {
            sshProperties = new SshProperties();
        }
        return sshProperties;
    }

    /** Sets (or with null clears) the settings of one protocol. */
    public void setConfig(ConnectionType connectionType, ConnectionRemoteProperties properties) {
        if (connectionType == ConnectionType.ssh) {
            sshProperties = (SshProperties) properties;
        } else if (connectionType == ConnectionType.telnet) {
            telnetProperties = (TelnetProperties) properties;
        }
    }

    /** A deep copy, so a retry can change credentials without touching the saved connection. */
    public Connection cloneConnection() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                    new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
                return (Connection) in.readObject();
            }
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
