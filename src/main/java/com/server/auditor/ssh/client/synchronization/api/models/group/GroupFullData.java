/*
 * Holds one downloaded group. Gson fills the server id, the update time and three references, each
 * an object carrying only an id. The IParentGroup methods turn the group's own id and its parent's
 * id into plain Long values.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.ForeignKey;

/**
 * A group as the server sends it in downloads: server id, update time, references as {"id": n}.
 */
public class GroupFullData extends GroupWithoutForeign implements IParentGroup {

    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    @SerializedName("ssh_config")
    @Expose
    private ForeignKey mSshConfigId;

    @SerializedName("telnet_config")
    @Expose
    private ForeignKey mTelnetConfigId;

    /**
     * When the JSON omits parent_group or sends null, this stays null.
     */
    @SerializedName("parent_group")
    @Expose
    private ForeignKey mParentGroupId;

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public ForeignKey getSshConfigId() {
        return mSshConfigId;
    }

    public ForeignKey getTelnetConfigId() {
        return mTelnetConfigId;
    }

    @Override
    public Long currentId() {
        // Widened from the int server id, so 42 becomes 42L, and it is never null.
        return (long) mId;
    }

    @Override
    public Long parentGroupId() {
        // Checks for null first, so a group with no parent yields null instead of throwing.
        return mParentGroupId == null ? null : (long) mParentGroupId.getId();
    }
}
