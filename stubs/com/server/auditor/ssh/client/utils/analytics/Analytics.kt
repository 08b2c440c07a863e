// Stands in for the app's analytics front (Firebase Analytics and the Avo tracking plan, neither
// served): every call is kept as an event in memory and nothing is sent anywhere.
package com.server.auditor.ssh.client.utils.analytics

import android.os.Bundle

class Analytics private constructor() {

    class Event(val name: String, val properties: Map<String, Any?>)

    private val recorded = mutableListOf<Event>()

    val events: List<Event>
        @Synchronized get() = recorded.toList()

    @Synchronized
    private fun track(name: String, vararg properties: Pair<String, Any?>) {
        recorded.add(Event(name, mapOf(*properties)))
    }

    fun trackPasswordLeakedStatus(status: AvoTracker.LeakedStatus) =
        track("password_leaked_status", "status" to status)

    fun trackTeamKeyCreated() = track("team_key_created")

    fun trackPersonalKeyCreated() = track("personal_key_created")

    fun trackTeamMemberKeyPulled() = track("team_member_key_pulled")

    fun logLogin(username: String?, data: Bundle?) = track("login", "username" to username)

    fun logOnboardingSkipped() = track("onboarding_skipped")

    fun trackHostSource(source: AvoTracker.HostSource) = track("host_source", "source" to source)

    fun trackChoosePlanShown(source: AvoTracker.ChoosePlanSource) =
        track("choose_plan_shown", "source" to source)

    fun trackCreateTeamClick() = track("create_team_click")

    fun logTrialSlidesViewed() = track("trial_slides_viewed")

    fun trackIsResponsibleForTeam(answer: AvoTracker.YesNo) =
        track("is_responsible_for_team", "answer" to answer)

    fun setTeamId(teamId: Number?) = track("team_id_set", "team_id" to teamId)

    fun clearTeamId() = track("team_id_cleared")

    fun reportGroupCreated() = track("group_created")

    fun logGroupUnshared(groupId: Number?) = track("group_unshared", "group_id" to groupId)

    fun sendCompletionEvent(lastInput: String?, cursorStart: Int?, cursorEnd: Int?) =
        track("completion_used", "input" to lastInput, "start" to cursorStart, "end" to cursorEnd)

    fun sendViewBucketsClickEvent() = track("view_buckets_click")

    fun sendAwsConnectedEvent() = track("aws_connected")

    fun sendAwsConnectionErrorEvent(message: String?) = track("aws_connection_error", "message" to message)

    fun sendWizardOpenedEvent() = track("wizard_opened")

    fun sendWizardInviteMembersOpenedEvent() = track("wizard_invite_members_opened")

    fun sendWizardEmailsSentEvent() = track("wizard_emails_sent")

    internal fun record(name: String, vararg properties: Pair<String, Any?>) = track(name, *properties)

    companion object {
        @JvmField
        val instance = Analytics()

        @JvmStatic
        fun getInstance(): Analytics = instance

        @JvmStatic
        val tracker = AvoTracker()
    }
}
