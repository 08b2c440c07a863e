/*
 * Carries a change-email request in two ways: Gson writes its three fields as the JSON body, and
 * an Android Parcel carries it between components. The public constructor leaves the two-factor
 * code null, and setAuthyToken fills it in later on the same object.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Change-email request: the new email, the hashed password and, once asked for, the two-factor code.
 * Parcelable because the service hands it back as "bundle_user_object".
 */
public class ChangeEmailModel implements Parcelable {

    @SerializedName("email")
    @Expose
    private String mEmail;

    @SerializedName("password")
    @Expose
    private String mPassword;

    /**
     * Stays null until setAuthyToken is called. Parcel.writeString accepts the null, and
     * readString gives null back.
     */
    @SerializedName("authy_token")
    @Expose
    private String mAuthyToken;

    public ChangeEmailModel(String email, String password) {
        mEmail = email;
        mPassword = password;
    }

    /**
     * Reads the strings in the same order that writeToParcel writes them: email, password, code.
     * Changing one order without the other would swap fields.
     */
    protected ChangeEmailModel(Parcel in) {
        mEmail = in.readString();
        mPassword = in.readString();
        mAuthyToken = in.readString();
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthyToken() {
        return mAuthyToken;
    }

    public void setAuthyToken(String authyToken) {
        mAuthyToken = authyToken;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
        dest.writeString(mAuthyToken);
    }

    /**
     * Used by Android to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Creator<ChangeEmailModel> CREATOR = new Creator<ChangeEmailModel>() {
        @Override
        public ChangeEmailModel createFromParcel(Parcel in) {
            return new ChangeEmailModel(in);
        }

        @Override
        public ChangeEmailModel[] newArray(int size) {
            return new ChangeEmailModel[size];
        }
    };
}
