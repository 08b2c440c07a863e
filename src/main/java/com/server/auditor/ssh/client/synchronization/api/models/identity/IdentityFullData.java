package com.server.auditor.ssh.client.synchronization.api.models.identity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ForeignKey;

/**
 * An identity as the server sends it in downloads: server id, update time, the SSH key as {"id": n}.
 */
public class IdentityFullData extends IdentityWithoutForeign {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @SerializedName("ssh_key")
    @Expose
    private ForeignKey mSshKeyId;

    @SerializedName("is_visible")
    @Expose
    private boolean mIsVisible;

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public ForeignKey getSshKeyId() {
        return mSshKeyId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }
}
