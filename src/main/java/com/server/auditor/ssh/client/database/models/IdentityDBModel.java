/*
 * Plain holder for one identity row: a title, username, password, optional SSH key id and a
 * visibility flag, each with a getter and setter.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the identity table.
 */
public class IdentityDBModel extends BaseDBModel {

    private String title;
    private String username;
    private String password;
    /**
     * Boxed, so a missing key can be null; the identity adapter writes it with ContentValues.put
     * as is.
     */
    private Long sshKeyId;
    /**
     * Primitive, so a new model starts as false; the adapter also maps a null column to false.
     */
    private boolean visible;

    public IdentityDBModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getSshKeyId() {
        return sshKeyId;
    }

    public void setSshKeyId(Long sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
