package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

/**
 * The account and team state the server returns for GET account, the team-trial creation and the team
 * deactivation. account and team are null when the server sends none.
 */
data class BulkAccountResponse(
    @SerializedName("account")
    val account: Account?,

    @SerializedName("team")
    val team: Team?
) {
    data class Account(
        @SerializedName("plan_type")
        val planType: String?,
        @SerializedName("now")
        val now: String?,
        @SerializedName("user_type")
        val userType: String?,
        @SerializedName("current_period")
        val currentPeriod: Period?,
        @SerializedName("authorized_features")
        val authorizedFeatures: AuthorizedFeatures?,
        @SerializedName("expired_screen_type")
        val expiredScreenType: String?,
        @SerializedName("pro_mode")
        val proMode: Boolean
    )

    data class Period(
        @SerializedName("from")
        val from: String?,
        @SerializedName("until")
        val until: String?
    )

    data class AuthorizedFeatures(
        @SerializedName("show_create_team_promotions")
        val showCreateTeamPromotions: Boolean?
    )

    data class Team(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("owner")
        val owner: String,
        @SerializedName("is_owner")
        val isOwner: Boolean
    )
}
