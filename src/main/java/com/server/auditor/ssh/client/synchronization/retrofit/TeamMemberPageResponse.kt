/*
 * One page of team members with a count, and a next link that is null by default.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class TeamMemberPageResponse(
        @SerializedName("results")
        val results: List<TeamMemberResponse>?,

        @SerializedName("count")
        val count: Int,

        @SerializedName("next")
        val next: String? = null
)
