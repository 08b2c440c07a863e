/*
 * Builds the proxy part of a sync upload. At construction it checks the local identity table to
 * decide how the proxy's identity is referenced.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;

/**
 * Proxy sync payload: the proxy with its identity (a server id, or "identity_set/<id>" of an identity in the same
 * request) and update time.
 */
public class ProxyBulk extends Proxy {

    /**
     * Typed Object because Gson writes either a Long or a String here, depending on what the
     * constructor found.
     */
    @Expose
    @SerializedName("identity")
    private Object mIdentityId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public ProxyBulk() {
    }

    public ProxyBulk(String type, String hostname, int port, Long identityId, String updatedAt, Boolean isShared) {
        super(type, hostname, port, isShared);
        mIdentityId = identityId;
        mUpdatedAt = updatedAt;
        // With no identity the field stays null. Otherwise the local database is queried by remote
        // id, so building this object touches the database.
        if (identityId != null) {
            IdentityDBModel identity = App.getInstance().getIdentityDBAdapter()
                    .getItemByRemoteId(identityId);
            if (identity == null) {
                // When no local identity has that remote id, the reference points inside the same
                // request instead; identity 17 becomes "identity_set/17".
                mIdentityId = String.format("%s/%s", "identity_set", identityId);
            }
        }
    }

    public Object getIdentityId() {
        return mIdentityId;
    }
}
