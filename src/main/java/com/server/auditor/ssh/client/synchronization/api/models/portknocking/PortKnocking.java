/*
 * Carries a port-knocking entry's label and knocking expression as the JSON fields "label" and
 * "knocking", both marked @Labeled. It can be built from two values, left empty, or copied from a
 * PortKnockingDBModel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnocking {

    @Expose
    @Labeled
    @SerializedName("label")
    public String mLabel;
    @Expose
    @Labeled
    @SerializedName("knocking")
    public String mKnocking;

    public PortKnocking(String label, String knocking) {
        mLabel = label;
        mKnocking = knocking;
    }

    public PortKnocking() {
    }

    /**
     * The database title becomes the label and the expression becomes the knocking string, since
     * the names differ between the model and the JSON.
     */
    public PortKnocking(PortKnockingDBModel model) {
        mLabel = model.getTitle();
        mKnocking = model.getExpression();
    }

    public String getKnocking() {
        return mKnocking;
    }

    public String getLabel() {
        return mLabel;
    }

}
