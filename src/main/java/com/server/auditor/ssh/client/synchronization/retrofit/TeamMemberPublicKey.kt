/*
 * Member public key, a flag for holding a team key, and the user field.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class TeamMemberPublicKey(
        @SerializedName("public_key")
        val publicKey: String?,

        @SerializedName("has_team_key")
        val hasTeamKey: Boolean,

        val user: String?)
