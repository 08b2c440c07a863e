/*
 * Holds the fields of a password-change request as Gson maps them: old and new password, the
 * re-encrypted objects, the two Base64 salts and, optionally, a two-factor token and an encrypted
 * personal key set. The fields have no getters, so values go in only through the constructors or
 * setAuthyToken and come out only through serialization.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest;

import java.util.List;

public class ChangePasswordModel {

    @SerializedName("old_password")
    private String mOldPassword;

    @SerializedName("objects")
    private List<Object> mListReEncryptionObject;

    @SerializedName("new_password") private String mNewPassword;

    @SerializedName("salt")
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;

    @SerializedName("authy_token")
    private String mAuthyToken;

    @SerializedName("personal_keyset")
    private EncryptedPersonalKeySetRequest mPersonalKeySet;

    public ChangePasswordModel() {
    }

    /**
     * This form leaves the token and the personal key set null.
     */
    public ChangePasswordModel(String newPassword, String oldPassword,
                               List<Object> listReEncryptionObject, String base64Salt,
            String base64HMacSalt) {
        mNewPassword = newPassword;
        mOldPassword = oldPassword;
        mBase64Salt = base64Salt;
        mBase64HMacSalt = base64HMacSalt;
        mListReEncryptionObject = listReEncryptionObject;
    }

    public ChangePasswordModel(String newPassword, String oldPassword,
                               List<Object> listReEncryptionObject, String base64Salt,
            String base64HMacSalt, String authyToken, EncryptedPersonalKeySetRequest personalKeySet) {
        // Reuses the five-argument constructor so the shared fields are set in one place, then
        // adds the two optional fields.
        this(newPassword, oldPassword, listReEncryptionObject, base64Salt, base64HMacSalt);
        mAuthyToken = authyToken;
        mPersonalKeySet = personalKeySet;
    }

    /**
     * Lets a token be added or replaced after either constructor has run.
     */
    public void setAuthyToken(String authyToken) {
        this.mAuthyToken = authyToken;
    }
}
