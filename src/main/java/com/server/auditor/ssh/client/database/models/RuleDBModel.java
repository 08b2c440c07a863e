/*
 * Holds one port forwarding rule row and can travel between Android components as a Parcel.
 * writeToParcel writes the five base fields and then the seven rule fields, and CREATOR's
 * createFromParcel reads them back in exactly that sequence into a fresh model, so the two methods
 * must change together. Nullable boxed fields go through writeValue and readValue, which keep null
 * distinct from zero.
 */
package com.server.auditor.ssh.client.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of the pf_rule table (a port forwarding rule).
 */
public class RuleDBModel extends BaseDBModel implements IPFRule, Parcelable {

    private String type;
    private String boundAddress;
    private Integer localPort;
    private Integer remotePort;
    private String host;
    private Long hostId;
    private String label;

    public RuleDBModel() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    /**
     * An overload for int callers: the value is widened to long and boxed, so 7 is stored as 7L. A
     * plain int argument picks this overload over the Long one.
     */
    public void setHostId(int hostId) {
        this.hostId = (long) hostId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** A rule handed to its editor in the fragment arguments. */
    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            RuleDBModel rule = new RuleDBModel();
            rule.setIdInDatabase(in.readLong());
            // readValue with the Long class loader pairs with writeValue, so a null server id
            // comes back as null. Each read here must match the write at the same position in
            // writeToParcel, or every later field shifts.
            rule.setIdOnServer((Long) in.readValue(Long.class.getClassLoader()));
            rule.setUpdatedAtTime(in.readString());
            rule.setStatus(in.readInt());
            // The shared flag travels as an int: 1 for true and 0 for false.
            rule.setShared(in.readInt() != 0);
            rule.type = in.readString();
            rule.boundAddress = in.readString();
            rule.localPort = (Integer) in.readValue(Integer.class.getClassLoader());
            rule.remotePort = (Integer) in.readValue(Integer.class.getClassLoader());
            rule.host = in.readString();
            rule.hostId = (Long) in.readValue(Long.class.getClassLoader());
            rule.label = in.readString();
            return rule;
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getIdInDatabase());
        out.writeValue(getIdOnServer());
        out.writeString(getUpdatedAtTime());
        out.writeInt(getStatus());
        out.writeInt(isShared() ? 1 : 0);
        out.writeString(type);
        out.writeString(boundAddress);
        out.writeValue(localPort);
        out.writeValue(remotePort);
        out.writeString(host);
        out.writeValue(hostId);
        out.writeString(label);
    }
}
