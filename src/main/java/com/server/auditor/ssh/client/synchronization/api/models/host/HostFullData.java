/*
 * Holds one downloaded host. Gson fills the server id, the update time and the ssh config, telnet
 * config and group references, each an object that carries only an id. The getters return those
 * ForeignKey objects unchanged, so a caller must check each one for null before calling getId.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ForeignKey;

/**
 * A host as the server sends it in downloads: server id, update time, references as {"id": n}.
 */
public class HostFullData extends HostWithoutForeign {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @SerializedName("ssh_config")
    @Expose
    private ForeignKey mSshConfig;

    @SerializedName("telnet_config")
    @Expose
    private ForeignKey mTelnetConfig;

    /**
     * Stays null when the JSON omits group or sends null for it.
     */
    @SerializedName("group")
    @Expose
    private ForeignKey mGroup;

    /**
     * This is the server's id, read from "id", as an int.
     */
    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public ForeignKey getSshConfig() {
        return mSshConfig;
    }

    public ForeignKey getTelnetConfig() {
        return mTelnetConfig;
    }

    public ForeignKey getGroup() {
        return mGroup;
    }
}
