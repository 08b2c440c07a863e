package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A tag as the server sends it in downloads: server id and update time.
 */
public class TagFullData extends Tag {

    @SerializedName("id")
    @Expose
    private int mId;

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
