/*
 * Holds a rule's common fields as Gson serializes them: type, bound address, local and remote
 * port, and hostname, each with @Expose and its JSON key. One constructor takes explicit values,
 * one leaves every field null, and one copies the matching getters of a RuleDBModel. The getters
 * and setters then read and replace those same five fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public abstract class RuleWithoutForeign {
    @Expose
    @SerializedName("pf_type")
    public String mType;
    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;
    @Expose
    @SerializedName("local_port")
    private Integer mLocalPort;
    @Expose
    @SerializedName("remote_port")
    private Integer mRemotePort;
    @Expose
    @SerializedName("hostname")
    @Labeled
    public String mHost;

    /**
     * Stores each argument as given, with no null or range check, so a null port stays null and
     * 70000 is kept unchanged.
     */
    public RuleWithoutForeign(String type, String boundAddress, Integer localPort,
                              Integer remotePort, String host) {
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mRemotePort = remotePort;
        mHost = host;
    }

    public RuleWithoutForeign() {
    }

    /**
     * The model must not be null, because the first getter call would throw NullPointerException.
     */
    public RuleWithoutForeign(RuleDBModel model) {
        mType = model.getType();
        mBoundAddress = model.getBoundAddress();
        mLocalPort = model.getLocalPort();
        mRemotePort = model.getRemotePort();
        mHost = model.getHost();
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Returns Integer rather than int, so the result is null when the port was never set or was
     * set to null.
     */
    public Integer getLocalPort() {
        return mLocalPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public String getType() {
        return mType;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setLocalPort(Integer localPort) {
        mLocalPort = localPort;
    }

    public void setRemotePort(Integer remotePort) {
        mRemotePort = remotePort;
    }

    public void setType(String type) {
        mType = type;
    }
}
