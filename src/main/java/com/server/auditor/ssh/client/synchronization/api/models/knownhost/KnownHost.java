/*
 * Base for known-host entries sent in synchronization, mapping host names, public key, marker and
 * comment to Gson keys. Instances come from Gson through the empty constructor, from explicit
 * values, or by copying the four matching getters of a KnownHostsDBModel. Subclasses add ids and
 * update times.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public abstract class KnownHost {

    /**
     * The JSON key is plural, but the value is kept as one String in whatever form the sender
     * wrote it.
     */
    @SerializedName("hostnames")
    @Expose
    @Labeled
    public String mHostname;

    @SerializedName("key")
    @Expose
    @Labeled
    public String mPublicKey;

    @SerializedName("marker")
    @Expose
    public String mMarker;

    @SerializedName("comment")
    @Expose
    public String mComment;

    public KnownHost() { }

    public KnownHost(KnownHostsDBModel model) {
        mHostname = model.getHostname();
        mPublicKey = model.getPublicKey();
        mMarker = model.getMarker();
        mComment = model.getComment();
    }

    public KnownHost(
        String hostname,
        String publicKey,
        String marker,
        String comment
    ) {
        mHostname = hostname;
        mPublicKey = publicKey;
        mMarker = marker;
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    public String getHostname() {
        return mHostname;
    }

    public String getMarker() {
        return mMarker;
    }

    public String getPublicKey() {
        return mPublicKey;
    }
}
