/*
 * Error messages about one invited member's email.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class MemberItemError(
    @SerializedName("email")
    val email: List<String>?
)
