package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * SSH key sync payload: the key's fields and its update time.
 */
public class SshKeyBulk extends SshKey {

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public SshKeyBulk() {
    }

    public SshKeyBulk(String label, String passphrase, String privateKey, String publicKey, String updatedAt) {
        super(label, passphrase, privateKey, publicKey);
        mUpdatedAt = updatedAt;
    }
}
