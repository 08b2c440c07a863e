package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.Serializable;

/** Credentials for a connection: username, password and/or key. Hidden identities belong to one host. */
public class Identity implements Serializable {
    private String username;
    private String password;
    private SshKeyDBModel sshKey;
    private boolean visible;

    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.visible = visible;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    public boolean isVisible() {
        return visible;
    }
}
