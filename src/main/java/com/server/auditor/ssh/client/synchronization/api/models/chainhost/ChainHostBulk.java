/*
 * Builds the request body for one host chain during sync: an SSH config id plus an ordered list of
 * host ids, with a shared flag and an update time. The constructor looks up each id by remote id
 * and rewrites any id with no matching record into a "<set>/<id>" string, so the serialized fields
 * can hold either a Long or a String.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

import java.util.ArrayList;
import java.util.List;

public class ChainHostBulk implements Shareable {

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    @SerializedName("ssh_config")
    @Expose
    private Object mSshConfigId;

    @SerializedName("hosts_chain")
    @Expose
    private List<Object> mHostIds = new ArrayList<>();

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public ChainHostBulk() {}

    /**
     * Needs App's adapters to be available, and a null hostIds list makes addAll throw; the no-arg
     * constructor does no lookups at all.
     */
    public ChainHostBulk(Long sshConfigId, List<Long> hostIds, String updatedAt, Boolean isShared) {
        mSshConfigId = sshConfigId;
        mHostIds.addAll(hostIds);

        mUpdatedAt = updatedAt;

        this.isShared = isShared;

        DbAdapterAbstract remoteSshConfigDbAdapter = App.getInstance().getSshConfigDBAdapter();
        DbAdapterAbstract hostDbAdapter = App.getInstance().getHostDBAdapter();

        // Ids without a record found by remote id are sent as "<set>/<id>" paths
        SshRemoteConfigDBModel previousConfig = (SshRemoteConfigDBModel) remoteSshConfigDbAdapter.getItemByRemoteId(sshConfigId);
        if (previousConfig == null) {
            mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
        }

        for (int i = 0; i < hostIds.size(); i++) {
            Long item = hostIds.get(i);
            HostDBModel previousHost = (HostDBModel) hostDbAdapter.getItemByRemoteId(item);
            if (previousHost == null) {
                // Replaces the entry in place by index, e.g. hostIds [5, 9] with no host for 9
                // becomes [5L, "host_set/9"].
                mHostIds.set(i, String.format("%s/%s", "host_set", item));
            }
        }
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public Object getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Object sshConfigId) {
        mSshConfigId = sshConfigId;
    }
}
