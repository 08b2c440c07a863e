/*
 * A JSON link between one tag and one host, with an update time and a shared flag. The tag and
 * host fields are typed Object because each holds either a Long remote id or a string reference.
 * The constructor looks up both ids through the app-wide host and tag database adapters. When no
 * stored item has that remote id, the value becomes a "host_set/<id>" or "tag_set/<id>" string.
 * The setters let callers replace either reference afterwards.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public class TagHostBulk implements Shareable {

    /**
     * Holds a Long remote id, or a "tag_set/<id>" string when the tag is not found locally.
     */
    @SerializedName("tag")
    @Expose
    private Object mTagId;

    /**
     * Holds a Long remote id, or a "host_set/<id>" string when the host is not found locally.
     */
    @SerializedName("host")
    @Expose
    private Object mHostId;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    /**
     * Leaves every field null.
     */
    public TagHostBulk() {

    }

    public TagHostBulk(Long tagId, Long hostId, String updatedAt, boolean isShared) {
        mTagId = tagId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;
        // Both adapters come from the App singleton, so this constructor needs the application
        // instance to exist already.
        final DbAdapterAbstract hostAdapter = App.getInstance().getHostDBAdapter();
        final DbAdapterAbstract tagAdapter = App.getInstance().getTagDBAdapter();
        // The lookups use the ids as server ids, and the casts assume each adapter returns its own
        // model type.
        final HostDBModel host = (HostDBModel) hostAdapter.getItemByRemoteId(hostId);
        final TagDBModel tag = (TagDBModel) tagAdapter.getItemByRemoteId(tagId);

        // Items not yet stored locally are referenced by their set-relative path
        if (host == null) {
            // For example, if hostId 42 has no local match, mHostId becomes the string
            // "host_set/42".
            mHostId = String.format("%s/%s",
                    "host_set",
                    mHostId);
        }

        if (tag == null) {
            mTagId = String.format("%s/%s",
                    "tag_set",
                    mTagId);
        }

        // The primitive boolean is boxed, so isShared is never null here.
        this.isShared = isShared;
    }

    public void setHostId(Object hostId) {
        mHostId = hostId;
    }

    public void setTagId(Object tagId) {
        mTagId = tagId;
    }

    public Object getHostId() {
        return mHostId;
    }

    public Object getTagId() {
        return mTagId;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
