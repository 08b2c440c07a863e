/*
 * Request body that starts a team trial with a team name and a list of member invites.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class CreateTeamTrialRequest(
    @SerializedName("team_name")
    val teamName: String?,

    @SerializedName("invites")
    val invites: List<TeamMemberInvite>?
)
