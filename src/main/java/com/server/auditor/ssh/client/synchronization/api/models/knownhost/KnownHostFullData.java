/*
 * Known-host entry carrying full server data: the base fields plus a local row id, a server id and
 * an update time, all Gson-mapped. getId also satisfies CryptoErrorInterface.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;

public class KnownHostFullData extends KnownHost implements CryptoErrorInterface {

    /**
     * Boxed Long, so it is null when local_id is absent.
     */
    @SerializedName("local_id")
    @Expose
    private Long mLocalId;

    /**
     * Primitive, so it reads 0 when the JSON omits id or the empty constructor is used.
     */
    @SerializedName("id")
    @Expose
    private int mId;

    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;

    public KnownHostFullData() { }

    public KnownHostFullData(
        String hostname,
        String publicKey,
        String marker,
        String comment,
        Long localId,
        int id,
        String updatedAt
    ) {
        super(hostname, publicKey, marker, comment);
        mLocalId = localId;
        mId = id;
        mUpdatedAt = updatedAt;
    }

    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
