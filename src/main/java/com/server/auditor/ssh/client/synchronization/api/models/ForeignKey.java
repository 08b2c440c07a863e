package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A reference in downloaded (full) data: the server sends it as {"id": n}.
 */
public class ForeignKey {

    @SerializedName("id")
    @Expose
    private int mId;

    public ForeignKey() {
    }

    public ForeignKey(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
