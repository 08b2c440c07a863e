/*
 * Holds the values a login screen collects and passes between steps, such as account name, email,
 * password, one-time code, token, device id, error code and the auth model, inside a ViewModel so
 * they outlive a single view instance. Every field is a plain getter and setter pair with no
 * checks. Any value may be null until it is set, and a later set simply overwrites the earlier
 * one. Only the preferences object is filled in on creation.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;

public final class LoginViewModel extends ViewModel {
    private String accountName;
    private String deviceId;
    private String email;
    /**
     * Boxed so that null can mean no error has been recorded; calling setErrorCode(null) clears it
     * again.
     */
    private Integer errorCode;
    private String otp;
    private String password;
    private boolean restricted;
    /**
     * Fetched once from the AppPreferences2 singleton in the constructor and has no setter, so it
     * stays the same object for the model's lifetime.
     */
    private AppPreferences settings;
    private String token;
    /**
     * True while the form only asks for the encryption password of an account signed in with
     * Google.
     */
    private boolean loginWithGoogle;
    /**
     * Stays null until setUserAuthModel is called.
     */
    private UserAuthModel userAuthModel;

    public LoginViewModel() {
        this.settings = AppPreferences2.getInstance().getPreferences();
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getEmail() {
        return this.email;
    }

    public final Integer getErrorCode() {
        return this.errorCode;
    }

    public final String getOtp() {
        return this.otp;
    }

    public final String getPassword() {
        return this.password;
    }

    public final AppPreferences getSettings() {
        return this.settings;
    }

    public final String getToken() {
        return this.token;
    }

    public final UserAuthModel getUserAuthModel() {
        return this.userAuthModel;
    }

    public final boolean isLoginWithGoogle() {
        return this.loginWithGoogle;
    }

    public final void setLoginWithGoogle(boolean loginWithGoogle) {
        this.loginWithGoogle = loginWithGoogle;
    }

    public final boolean isRestricted() {
        return this.restricted;
    }

    public final void setAccountName(String str) {
        this.accountName = str;
    }

    public final void setDeviceId(String str) {
        this.deviceId = str;
    }

    public final void setEmail(String str) {
        this.email = str;
    }

    public final void setErrorCode(Integer num) {
        this.errorCode = num;
    }

    public final void setOtp(String str) {
        this.otp = str;
    }

    public final void setPassword(String str) {
        this.password = str;
    }

    public final void setRestricted(boolean z) {
        this.restricted = z;
    }

    public final void setToken(String str) {
        this.token = str;
    }

    public final void setUserAuthModel(UserAuthModel userAuthModel) {
        this.userAuthModel = userAuthModel;
    }
}
