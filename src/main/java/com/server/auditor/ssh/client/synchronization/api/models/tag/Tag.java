/*
 * A JSON model of a tag with a label, an update time and a shared flag. It meets Shareable through
 * getShared, which returns the flag as stored, null included.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public class Tag implements Shareable {

    @SerializedName("label")
    @Expose
    @Labeled
    public String mLabel;

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    /**
     * Boxed, so the flag can be null when it is never set.
     */
    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    public Tag() {
    }

    /**
     * Copies only the title into the label, so mUpdatedAt and isShared stay null.
     */
    public Tag(TagDBModel model) {
        mLabel = model.getTitle();
    }

    /**
     * The primitive boolean is boxed on assignment, so isShared is never null after this
     * constructor.
     */
    public Tag(String label, String updatedAt, boolean isShared) {
        this.isShared = isShared;
        mLabel = label;
        mUpdatedAt = updatedAt;
    }



    public String getLabel() {
        return mLabel;
    }

    /**
     * Takes a Boolean, so passing null makes getShared return null.
     */
    public void setShared(Boolean shared) {
        isShared = shared;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
