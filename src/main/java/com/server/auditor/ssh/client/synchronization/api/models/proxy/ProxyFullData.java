package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ForeignKey;

/**
 * A proxy command as the server sends it in downloads: server id, update time, the identity as {"id": n}.
 */
public class ProxyFullData extends Proxy {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @SerializedName("identity")
    @Expose
    private ForeignKey mIdentityId;

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public ForeignKey getIdentityId() {
        return mIdentityId;
    }
}
