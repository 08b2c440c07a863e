/*
 * Request body carrying one email address to invite into a team.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class TeamMemberInvite(
        @SerializedName("email")
        val email: String?
)
