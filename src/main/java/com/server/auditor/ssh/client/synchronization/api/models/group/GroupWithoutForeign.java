/*
 * Base for group payloads that carry only a label and a shared flag, mapped to "label" and
 * "is_shared", with no links to other records.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class GroupWithoutForeign implements Shareable {

    @Labeled
    @SerializedName("label")
    @Expose
    public String mLabel;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    /**
     * Leaves isShared null, so getShared returns null until setShared is called.
     */
    public GroupWithoutForeign() {}

    /**
     * The flag comes in as a primitive boolean, so an instance built here never reports a null
     * shared state.
     */
    public GroupWithoutForeign(String label, boolean isShared) {
        this.mLabel = label;
        this.isShared = isShared;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
