/*
 * A JSON model of an SSH key with four string fields, sent under the keys label, passphrase,
 * private_key and public_key. An instance can start empty, take the four values as given, or be
 * copied from a stored SshKeyDBModel. Only the database copy swaps null for an empty string, so
 * only objects built that way are sure to have no null fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.Labeled;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKey {
    @SerializedName("label")
    @Expose
    @Labeled
    public String mLabel;
    @SerializedName("passphrase")
    @Expose
    @Labeled
    public String mPassphrase;
    @SerializedName("private_key")
    @Expose
    @Labeled
    public String mPrivateKey;
    @SerializedName("public_key")
    @Expose
    @Labeled
    public String mPublicKey;

    /**
     * Leaves all four fields null until they are assigned directly, since they are public.
     */
    public SshKey() {
    }

    /**
     * Stores the values unchanged, so a null argument stays null.
     */
    public SshKey(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    /**
     * Any null getter result on the model becomes an empty string. For example, a key stored
     * without a passphrase gives mPassphrase "" and not null.
     */
    public SshKey(SshKeyDBModel model) {
        if (model.getLabel() != null) {
            mLabel = model.getLabel();
        } else {
            mLabel = "";
        }

        if (model.getPassphrase() != null) {
            mPassphrase = model.getPassphrase();
        } else {
            mPassphrase = "";
        }

        if (model.getPrivateKey() != null) {
            mPrivateKey = model.getPrivateKey();
        } else {
            mPrivateKey = "";
        }

        if (model.getPublicKey() != null) {
            mPublicKey = model.getPublicKey();
        } else {
            mPublicKey = "";
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }
}
