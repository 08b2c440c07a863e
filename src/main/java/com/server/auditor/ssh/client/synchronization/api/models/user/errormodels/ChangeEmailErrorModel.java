package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Change-email error body: 487 with "authy_code_required" / "authy_error" as at login, or 400 with field errors
 * {"email": [msg], "password": [msg]}.
 */
public class ChangeEmailErrorModel extends UserLoginErrorModel {

    @SerializedName("email")
    @Expose
    private List<String> mEmail;

    @SerializedName("password")
    @Expose
    private List<String> mPassword;

    public String getEmailErrorMessage() {
        return mEmail == null || mEmail.isEmpty() ? "" : mEmail.get(0);
    }

    public String getPasswordErrorMessage() {
        return mPassword == null || mPassword.isEmpty() ? "" : mPassword.get(0);
    }
}
