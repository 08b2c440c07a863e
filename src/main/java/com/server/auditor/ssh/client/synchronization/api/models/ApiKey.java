package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;

/**
 * The account key the sync server hands out on login: the username, the authorization key sent with every
 * authenticated call, the two Base64 salts of the password key, and the personal key set when one exists.
 */
public class ApiKey {

    @SerializedName("username")
    @Expose
    private String mUsername;

    @SerializedName("key")
    @Expose
    private String mAuthorization;

    @SerializedName("salt")
    @Expose
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    @Expose
    private String mBase64HMacSalt;

    @SerializedName("personal_keyset")
    @Expose
    private EncryptedPersonalKeySet mPersonalKeySet;

    public ApiKey() {
    }

    public ApiKey(String username, String authorization, String base64Salt, String base64HMacSalt,
                  EncryptedPersonalKeySet personalKeySet) {
        mUsername = username;
        mAuthorization = authorization;
        mBase64Salt = base64Salt;
        mBase64HMacSalt = base64HMacSalt;
        mPersonalKeySet = personalKeySet;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getAuthorization() {
        return mAuthorization;
    }

    public String getBase64Salt() {
        return mBase64Salt;
    }

    public String getBase64HMacSalt() {
        return mBase64HMacSalt;
    }

    public EncryptedPersonalKeySet getPersonalKeySet() {
        return mPersonalKeySet;
    }
}
