package com.server.auditor.ssh.client.database.models;

/**
 * A row of the ssh_key table.
 */
public class SshKeyDBModel extends BaseDBModel {

    private String label;
    private String passphrase;
    private String privateKey;
    private String publicKey;

    public SshKeyDBModel() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
