/*
 * Turns a stored SSH key row into a bulk item that also carries the key's server id under the JSON
 * key "id". BULK_CREATOR is the factory handed to BulkApiAdapter. It validates the model, then
 * passes the key fields, the server id and the update time to the constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import lib.common.model.validation.ModelValidator;

public class SshKeyBulkRemote extends SshKeyBulk {

    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>() {
                @Override
                public SshKeyBulk createItem(SshKeyDBModel model) {
                    // Validation runs before any getter is read, so the values copied below come
                    // from a model that has been checked.
                    ModelValidator.validate(model);
                    // Values are passed as they come, with no null-to-empty swap like the one in
                    // SshKey's database constructor.
                    return new SshKeyBulkRemote(model.getLabel(), model.getPassphrase(), model.getPrivateKey(),
                            model.getPublicKey(), model.getIdOnServer(), model.getUpdatedAtTime());
                }
            };

    @SerializedName("id")
    @Expose
    private Long mId;

    /**
     * Every argument except serverId goes to SshKeyBulk, and serverId is kept here as the "id"
     * field.
     */
    public SshKeyBulkRemote(String label, String passphrase, String privateKey, String publicKey, Long serverId, String updatedAt) {
        super(label, passphrase, privateKey, publicKey, updatedAt);
        mId = serverId;
    }
}
