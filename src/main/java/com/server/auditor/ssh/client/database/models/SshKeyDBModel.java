/*
 * Holds one SSH key row: label, passphrase, private and public key text, comment, save time and
 * key type name. The editor's constructor fills four of them; public key, save time and key type
 * stay null until their setters run. The comment has a getter but no setter, so outside this class
 * it can only be set through that constructor.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the ssh_key table.
 */
public class SshKeyDBModel extends BaseDBModel {

    private String label;
    private String passphrase;
    private String privateKey;
    private String publicKey;
    private String comment;
    private String dateTime;
    private String keyType;

    public SshKeyDBModel() {
    }

    /** A key as its editor saves it. */
    public SshKeyDBModel(String label, String privateKey, String passphrase, String comment) {
        // Only these four fields are set here; publicKey, dateTime and keyType keep their null
        // defaults.
        this.label = label;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /** When the key was last saved here ("yyyy-MM-dd HH:mm:ss"). */
    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /** The name of the key's SshKeyType. */
    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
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
