/*
 * Base JSON form of a snippet: label, script text, auto-close flag and shared flag, with getShared
 * fulfilling Shareable. Label and script are @Labeled. Values come from constructor arguments,
 * from nothing, or from a SnippetDBModel, whose title, expression and close-after-run default map
 * onto label, script and auto-close.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class Snippet implements Shareable{

    @Expose
    @Labeled
    @SerializedName("label")
    public String mLabel;
    /**
     * The script text is held as mExpression but serialized under the key "script".
     */
    @Expose
    @Labeled
    @SerializedName("script")
    public String mExpression;
    @Expose
    @SerializedName("auto_close")
    public Boolean mAutoClose;
    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    /**
     * isShared is a primitive boolean here, so this constructor always stores a non-null shared
     * flag, while the model constructor and setShared can store null.
     */
    public Snippet(String label, String expression, Boolean autoClose, boolean isShared) {
        mLabel = label;
        mExpression = expression;
        mAutoClose = autoClose;
        this.isShared = isShared;
    }

    public Snippet() {
    }

    /**
     * The model must not be null. Its shared flag is copied exactly as the model returns it.
     */
    public Snippet(SnippetDBModel model) {
        mLabel = model.getTitle();
        mExpression = model.getExpression();
        mAutoClose = model.getCloseAfterRunDefault();
        isShared = model.isShared();
    }

    public Boolean getAutoClose() {
        return mAutoClose;
    }

    public String getExpression() {
        return mExpression;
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
