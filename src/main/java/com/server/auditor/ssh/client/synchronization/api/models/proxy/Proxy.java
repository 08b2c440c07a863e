/*
 * Base JSON form of a proxy: type, hostname, port and shared flag, with getShared fulfilling
 * Shareable. It is filled from explicit values, left empty, or copied from a ProxyDBModel. The
 * value constructor lowercases the type, but the model constructor and setType store it as given.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class Proxy implements Shareable {

    @Expose
    @SerializedName("type")
    public String mType;
    @Expose
    @Labeled
    @SerializedName("hostname")
    public String mHostname;
    @Expose
    @SerializedName("port")
    public Integer mPort;
    /**
     * This is a boxed Boolean, so the shared flag is null until a constructor or setShared assigns
     * it.
     */
    @Expose
    @SerializedName("is_shared")
    private Boolean isShared;

    public Proxy(String type, String hostName, int port, Boolean isShared) {
        // The type must be non-null because toLowerCase is called on it; for example, "SOCKS" is
        // stored as "socks". toLowerCase uses the default locale.
        mType = type.toLowerCase();
        mHostname = hostName;
        mPort = port;
        this.isShared = isShared;
    }

    public Proxy() {
    }

    /**
     * Copies the type without lowercasing, so a type read from the model keeps its stored case.
     */
    public Proxy(ProxyDBModel model) {
        mType = model.getType();
        mHostname = model.getHost();
        mPort = model.getPort();
        isShared = model.isShared();
    }

    public String getHostname() {
        return mHostname;
    }

    /**
     * Unboxes mPort, so this throws NullPointerException when the field is null, for example after
     * the empty constructor.
     */
    public int getPort() {
        return mPort;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }

    public String getType() {
        return mType;
    }

    public void setHostname(String hostname) {
        mHostname = hostname;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setShared(Boolean shared) {
        isShared = shared;
    }

    public void setType(String type) {
        mType = type;
    }
}
