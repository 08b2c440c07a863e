/*
 * Holds one downloaded SSH config. Gson fills the server id, the update time and the identity,
 * proxy command and startup snippet references, each an object with only an id. The getters return
 * those ForeignKey objects unchanged, so each one may be null and needs a check before getId.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ForeignKey;

/**
 * An SSH config as the server sends it in downloads: server id, update time, references as {"id": n}.
 */
public class SshConfigFullData extends SshConfigWithoutForeign {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @SerializedName("identity")
    @Expose
    private ForeignKey mIdentityId;

    @SerializedName("proxycommand")
    @Expose
    private ForeignKey mProxyId;

    @SerializedName("startup_snippet")
    @Expose
    private ForeignKey mStartupSnippetId;

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public ForeignKey getIdentityId() {
        return mIdentityId;
    }

    public ForeignKey getProxyId() {
        return mProxyId;
    }

    /**
     * This is null when the JSON omits startup_snippet or sends null for it.
     */
    public ForeignKey getStartupSnippetId() {
        return mStartupSnippetId;
    }
}
