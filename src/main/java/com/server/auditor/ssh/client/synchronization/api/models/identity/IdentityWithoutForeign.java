/*
 * Base for identity payloads in synchronization, holding username, label, password and a sharing
 * flag as Gson-mapped fields, with getShared satisfying Shareable. Unlike the host base, the
 * constructor takes the sharing flag as a Boolean, so it may stay null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class IdentityWithoutForeign implements Shareable {

    @SerializedName("username")
    @Expose
    @Labeled
    public String mUsername;

    @SerializedName("label")
    @Expose
    @Labeled
    public String mLabel;

    @Labeled
    @SerializedName("password")
    @Expose
    public String mPassword;

    /**
     * Boxed, so it is null when the constructor gets null or the JSON omits is_shared.
     */
    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    /**
     * Lets Gson create subclass instances before filling fields.
     */
    public IdentityWithoutForeign() { }

    public IdentityWithoutForeign(
        String username,
        String label,
        String password,
        Boolean isShared
    ) {
        mUsername = username;
        mLabel = label;
        mPassword = password;
        this.isShared = isShared;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
