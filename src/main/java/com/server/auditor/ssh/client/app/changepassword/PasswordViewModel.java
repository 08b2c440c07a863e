/*
 * Keeps the old and new password in a ViewModel so the form's text outlives a rotation; both start
 * as empty strings.
 */
package com.server.auditor.ssh.client.app.changepassword;

import androidx.lifecycle.ViewModel;

/**
 * The text typed into the change-password form, kept across configuration changes.
 */
public class PasswordViewModel extends ViewModel {
    /**
     * Getters return null only after a setter was passed null.
     */
    private String newPassword = "";
    private String oldPassword = "";

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }
}
