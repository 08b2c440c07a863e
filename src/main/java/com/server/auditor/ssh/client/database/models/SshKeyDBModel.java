package com.server.auditor.ssh.client.database.models;

import java.io.Serializable;

/** A stored SSH key: label, private key text, its passphrase and a comment. */
public class SshKeyDBModel implements Serializable {
    private String label;
    private String privateKey;
    private String passphrase;
    private String comment;

    public SshKeyDBModel(String label, String privateKey, String passphrase, String comment) {
        this.label = label;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.comment = comment;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }
}
