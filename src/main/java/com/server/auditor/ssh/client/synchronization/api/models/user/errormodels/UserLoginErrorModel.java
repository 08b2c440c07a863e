package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login error body. On 487 "authy_code_required" asks for a two-factor code and "authy_error" says the code sent
 * was wrong; otherwise "detail" is the message and "auth_blocked" marks a blocked account.
 */
public class UserLoginErrorModel {

    @SerializedName("detail")
    @Expose
    private String mDetail;

    @SerializedName("auth_blocked")
    @Expose
    private boolean mAuthBlocked;

    @SerializedName("authy_code_required")
    @Expose
    private boolean mAuthyCodeRequired;

    @SerializedName("authy_error")
    @Expose
    private String mAuthyError;

    public String getDetail() {
        return mDetail;
    }

    public boolean isAuthBlocked() {
        return mAuthBlocked;
    }

    public boolean isAuthiCodeRequired() {
        return mAuthyCodeRequired;
    }

    /** True when the body carries an error about the two-factor code that was sent. */
    public boolean isAuthyCode() {
        return mAuthyError != null;
    }

    public String getAuthyError() {
        return mAuthyError;
    }
}
