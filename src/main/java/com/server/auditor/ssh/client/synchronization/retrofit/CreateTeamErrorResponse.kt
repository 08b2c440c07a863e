/*
 * Gson target for a failed team creation, holding the errors for each invite.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class CreateTeamErrorResponse(
    @SerializedName("invites")
    val invites: List<MemberItemError>?
)
