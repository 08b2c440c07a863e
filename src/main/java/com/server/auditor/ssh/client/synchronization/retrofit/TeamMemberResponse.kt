/*
 * One team member entry read from a page, with a numeric id, a type string and an email.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class TeamMemberResponse (
        @SerializedName("id")
        val id: Long,

        @SerializedName("type")
        val type: String?,

        @SerializedName("email")
        val email: String?
)
