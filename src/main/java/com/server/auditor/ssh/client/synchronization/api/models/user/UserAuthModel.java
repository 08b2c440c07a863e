/*
 * Carries the credentials that the login and team-membership calls post as JSON. The constructor
 * fixes the username and password. The push and two-factor tokens start as null and are set
 * through their setters only when needed. A default Gson leaves null fields out of the body, so
 * unset tokens send no key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Login request: username and the hex-encoded password, the push token, and the two-factor code once asked for.
 */
public class UserAuthModel {

    @SerializedName("username")
    @Expose
    private String mUsername;

    @SerializedName("password")
    @Expose
    private String mPassword;

    @SerializedName("push_token")
    @Expose
    private String mPushToken;

    @SerializedName("authy_token")
    @Expose
    private String mAuthyToken;

    public UserAuthModel(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void setPushToken(String pushToken) {
        mPushToken = pushToken;
    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    /**
     * Stays null until the server has asked for a code, so the first login body carries no
     * "authy_token" key.
     */
    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }
}
