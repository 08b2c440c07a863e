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

    fun trackConnectionStart(connection: com.server.auditor.ssh.client.models.connections.Connection?, kind: String?) =
        track("connection_start", "type" to connection?.type?.name, "kind" to kind)

    fun trackConnectionSuccess(connection: com.server.auditor.ssh.client.models.connections.Connection?, kind: String?) =
        track("connection_success", "type" to connection?.type?.name, "kind" to kind)

    fun trackTerminalSessionCreated(connection: com.server.auditor.ssh.client.models.connections.Connection?, isHotKeySwitching: Boolean) =
        track("terminal_session_created", "type" to connection?.type?.name, "hotkey_switching" to isHotKeySwitching)

    fun sendConnectionCancelEvent(connection: com.server.auditor.ssh.client.models.connections.Connection?, kind: String?) =
        track("connection_cancelled", "type" to connection?.type?.name, "kind" to kind)

    fun sendAwsConnectedEvent() = track("aws_connected")

    fun sendAwsConnectionErrorEvent(message: String?) = track("aws_connection_error", "message" to message)

    fun sendWizardOpenedEvent() = track("wizard_opened")

    fun sendWizardInviteMembersOpenedEvent() = track("wizard_invite_members_opened")

    fun sendWizardEmailsSentEvent() = track("wizard_emails_sent")

    fun getFutureTypeValue(futureType: Int): String = futureType.toString()

    fun sendTrialAccountCreatedEvent(username: String?, futureType: String?, withGoogle: Boolean) =
        track("trial_account_created", "future_type" to futureType, "google" to withGoogle)

    internal fun record(name: String, vararg properties: Pair<String, Any?>) = track(name, *properties)

    companion object {
        private val INSTANCE = Analytics()

        /** The one front, as Kotlin callers name it (Analytics.instance) ... */
        val instance: Analytics
            @JvmName("instance") get() = INSTANCE

        /** ... and as Java and the other Kotlin callers name it. */
        @JvmStatic
        fun getInstance(): Analytics = INSTANCE

        @JvmStatic
        val tracker = AvoTracker()
    }
}
