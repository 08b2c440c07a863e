/*
 * Base for host payloads exchanged during synchronization, holding address, OS name, label, icon,
 * last interaction date, sharing flag and backspace mode as Gson-mapped fields, with getShared
 * satisfying Shareable. The full constructor turns a legacy-backspace flag into one of two string
 * values. The no-argument constructor leaves the fields for Gson to fill.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class HostWithoutForeign implements Shareable {

    /**
     * Public so callers can compare getBackspaceType against this value.
     */
    public static final String LEGACY_BACKSPACE = "legacy";
    private static final String DEFAULT_BACKSPACE = "default";

    @SerializedName("address")
    @Labeled
    @Expose
    public String mAddress;

    @SerializedName("os_name")
    @Expose
    public String mOsName;

    @SerializedName("label")
    @Labeled
    @Expose
    public String mLabel;

    @SerializedName("icon")
    public String mIcon;

    @SerializedName("interaction_date")
    @Expose
    private String mInteractionDate;

    @SerializedName("is_shared")
    @Expose
    private Boolean isShared;

    @SerializedName("backspace")
    @Expose
    private String mBackspaceType;

    public HostWithoutForeign() { }

    public HostWithoutForeign(
        String address,
        String label,
        String osName,
        String icon,
        String interactionDate,
        Boolean isLegacyBackspace,
        boolean isShared
    ) {
        mAddress = address;
        mOsName = osName;
        mLabel = label;
        // getIcon returns the raw argument as given.
        mIcon = icon;
        mInteractionDate = interactionDate;
        this.isShared = isShared;

        // The Boolean is unboxed here, so a null argument throws NullPointerException; true stores
        // "legacy" and false stores "default".
        if (isLegacyBackspace) {
            mBackspaceType = LEGACY_BACKSPACE;
        } else {
            mBackspaceType = DEFAULT_BACKSPACE;
        }
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBackspaceType() {
        return mBackspaceType;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getOsName() {
        return mOsName;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }
}
