/*
 * Builds the payload for one group during sync, referring to an SSH config, a Telnet config and a
 * parent group by id. Each non-null id that has no record found by remote id is rewritten into a
 * "<set>/<id>" string, so these fields hold a Long, a String or null. getParentId reverses that
 * rewrite to recover the number, and the clear methods drop a reference before sending.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

public class GroupBulk extends GroupWithoutForeign implements IParentGroup {

    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("telnet_config")
    @Expose
    private Object mTelnetConfigId;

    @SerializedName("parent_group")
    @Expose
    private Object mGroupId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    /**
     * Keeps the parent group id exactly as passed to the constructor, never rewritten into a path;
     * currentId returns it.
     */
    private Long mCurrentId;

    public GroupBulk() {}

    public GroupBulk(String label, Long sshConfigId,
                     Long telnetConfigId,
                     Long groupId,
                     String updatedAt,
                     boolean isShared) {
        super(label, isShared);

        mUpdatedAt = updatedAt;

        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;

        if (groupId != null) {
            mGroupId = groupId;
        } else {
            mGroupId = null;
        }

        mCurrentId = groupId;

        SshRemoteConfigDBModel previousSshConfig;
        TelnetRemoteConfigDBModel previousTelnetConfig;
        GroupDBModel previousGroup;

        // Ids without a record found by remote id are sent as "<set>/<id>" paths
        if (sshConfigId != null) {
            previousSshConfig = App.getInstance().getSshConfigDBAdapter().getItemByRemoteId(sshConfigId);
            if (previousSshConfig == null) {
                mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
            }
        }
        if (telnetConfigId != null) {
            previousTelnetConfig = App.getInstance().getTelnetConfigDBAdapter().getItemByRemoteId(telnetConfigId);
            if (previousTelnetConfig == null) {
                mTelnetConfigId = String.format("%s/%s", "telnetconfig_set", mTelnetConfigId);
            }
        }
        if (groupId != null) {
            previousGroup = App.getInstance().getGroupDBAdapter().getItemByRemoteId(groupId);
            if (previousGroup == null) {
                mGroupId = String.format("%s/%s", "group_set", mGroupId);
            }
        }
    }

    @Override
    public Long currentId() {
        return mCurrentId;
    }

    @Override
    public Long parentGroupId() {
        return getParentId();
    }

    /**
     * Returns a Long as is; for a path such as "group_set/42" the last "/" is at index 9, so
     * substring(10) gives "42" and the result is 42L. A String without "/" is parsed whole, and a
     * non-numeric tail throws NumberFormatException.
     */
    public Long getParentId() {
        Long parentId = null;
        if (mGroupId != null) {
            if (mGroupId instanceof Long) {
                parentId = (Long) mGroupId;
            } else {
                String path = (String) mGroupId;

                int locationEndIndex = path.lastIndexOf("/");
                parentId = Long.parseLong(path.substring(locationEndIndex + 1, path.length()));
            }
        }

        return parentId;
    }

    public Object getGroupId() {
        return mGroupId;
    }

    public Object getSshConfigId() {
        return mSshConfigId;
    }

    public Object getTelnetConfigId() {
        return mTelnetConfigId;
    }

    /**
     * Once this has run, getParentId and parentGroupId return null.
     */
    public void clearParentGroupId() {
        mGroupId = null;
    }

    public void clearSshConfigId() {
        mSshConfigId = null;
    }

    public void clearTelnetConfigId() {
        mTelnetConfigId = null;
    }
}
