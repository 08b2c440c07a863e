/*
 * Carries the server's error messages for a rejected username, which Gson reads from the JSON key
 * "username", and writes them to a Parcel as one string list so the object can pass between
 * Android components.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CheckUsernameBadRequest(@SerializedName("username") val mEmailErrors: List<String?>) :
    Parcelable {
    val usernameError: String?
        get() = if (mEmailErrors.isNotEmpty()) {
            mEmailErrors[0]
        } else null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeStringList(mEmailErrors)
    }

    class Creator : Parcelable.Creator<CheckUsernameBadRequest?> {
        override fun createFromParcel(parcel: Parcel): CheckUsernameBadRequest {
            return CheckUsernameBadRequest(parcel.createStringArrayList())
        }

        override fun newArray(i: Int): Array<CheckUsernameBadRequest?> {
            return arrayOfNulls(i)
        }
    }

    companion object {
        /**
         * Android looks up the creator through this static field, which must be named CREATOR.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CheckUsernameBadRequest?> = Creator()
    }
}
