/*
 * Runs a multi-step create-a-team flow as a state machine: a promotion screen, an invites form, a
 * sending step, then success or one of three error screens, ending in Finished or Closed. Each UI
 * callback from CreateTeamNavigator becomes an event. Each valid transition runs its effect in
 * onTransition, which calls one GroupActionsListener method, updates formState and, when sending,
 * starts either a real request or a simulated one. onGroupActionsLoaded has to come first, because
 * it stores the listener that every effect dereferences and fires the only event that leaves
 * Initial. The invites list and teamName are shared by the form callbacks, the send step and the
 * error screens.
 */
package com.server.auditor.ssh.client.navigation

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.synchronization.retrofit.CreateTeamErrorResponse
import com.server.auditor.ssh.client.synchronization.retrofit.CreateTeamTrialRequest
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberInvite
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.tinder.StateMachine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlin.random.Random

class CreateTeamPromotionViewModel : ViewModel(), CreateTeamNavigator {

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope. onCleared
     * cancels this job, which also stops a pending real or simulated send.
     */
    private val viewModelJob = SupervisorJob()
    /**
     * Coroutines start on Main, so transitions fired directly from this scope, such as in the
     * catch block and the simulated send, run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + viewModelJob)
    /**
     * A single-thread pool that runs the create-team request and the preference writes. onCleared
     * closes it, so it cannot be used after the view model is cleared.
     */
    private val singleThreadDispatcher: ExecutorCoroutineDispatcher =
        Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Stays -1 until onGroupActionsLoaded supplies a value, and is passed to onHostClicked when
     * the flow finishes.
     */
    private var hostId = -1L
    private var groupActionsListener: CreateTeamNavigator.GroupActionsListener? = null
    private var teamInviteListener: CreateTeamNavigator.TeamInviteListener? = null
    private val formState: FormState = FormState()
    /**
     * Set from onEmailEntered and sent as the team name. It is reset to empty each time the
     * promotion effect runs.
     */
    private var teamName = ""

    /**
     * Editable invite rows. Callbacks treat the last item as the row being typed into, so several
     * of them read or overwrite invites.last(). Items are flagged isFailed after a failed send.
     */
    private val invites = arrayListOf<MemberItem>()
    /**
     * Any event not listed for the current state is an invalid transition. onTransition skips it,
     * so for example Retry while on the promotion screen does nothing.
     */
    private val stateMachine = StateMachine.create<State, Event, Effect> {
        initialState(State.Initial)
        state<State.Initial> {
            // Initial is left only through Loading, which onGroupActionsLoaded fires.
            on<Event.Loading> { transitionTo(State.Promotion, Effect.ShowPromotion) }
        }
        state<State.Promotion> {
            on<Event.Continue> { transitionTo(State.InvitesForm, Effect.ShowInvitesForm) }
            on<Event.Close> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Back> { transitionTo(State.Closed, Effect.Close) }
        }
        state<State.InvitesForm> {
            // Back from the form re-enters Promotion, and its effect clears teamName and every
            // invite row.
            on<Event.SendInvites> { transitionTo(State.Sending, Effect.SendInvites) }
            on<Event.Back> { transitionTo(State.Promotion, Effect.ShowPromotion) }
        }
        // Sending accepts only outcome events. Back and Close are not defined here, so the screen
        // stays put until the send finishes.
        state<State.Sending> {
            on<Event.Success> { transitionTo(State.Success, Effect.ShowSuccess) }
            on<Event.InvitesError> { transitionTo(State.InvitesError, Effect.ShowInvitesError) }
            on<Event.NetworkError> { transitionTo(State.NetworkError, Effect.ShowNetworkError) }
            on<Event.UnknownError> { transitionTo(State.UnknownError, Effect.ShowUnknownError) }
        }
        // Every way out of Success reaches Finished with the Finish effect.
        state<State.Success> {
            on<Event.Done> { transitionTo(State.Finished, Effect.Finish) }
            on<Event.Back> { transitionTo(State.Finished, Effect.Finish) }
            on<Event.Close> { transitionTo(State.Finished, Effect.Finish) }
        }
        state<State.InvitesError> {
            on<Event.Close> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Back> { transitionTo(State.Closed, Effect.Close) }
            on<Event.EditInvites> { transitionTo(State.InvitesForm, Effect.ShowInvitesForm) }
        }
        state<State.NetworkError> {
            on<Event.Close> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Back> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Retry> { transitionTo(State.Sending, Effect.SendInvites) }
        }
        state<State.UnknownError> {
            on<Event.Close> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Back> { transitionTo(State.Closed, Effect.Close) }
            on<Event.Retry> { transitionTo(State.Sending, Effect.SendInvites) }
        }
        // Finished and Closed define no events, so every later event is ignored.
        state<State.Finished> {}
        state<State.Closed> {}
        onTransition {
            // Only valid transitions carry a side effect. Invalid ones return here.
            val validTransition = it as? StateMachine.Transition.Valid ?: return@onTransition
            when (validTransition.sideEffect) {
                Effect.ShowPromotion -> {
                    // Resets the form on each entry to Promotion, both on first load and on Back
                    // from the form.
                    teamName = ""
                    invites.clear()
                    groupActionsListener!!.onEditHost()
                    formState.markPromotionShown()
                }
                Effect.ShowInvitesForm -> {
                    groupActionsListener!!.onHostsRefreshed()
                    formState.markInvitesFormShown()
                }
                Effect.SendInvites -> {
                    groupActionsListener!!.onDeleteHost()
                    // Only invites with a non-blank email are sent
                    invites.retainAll(invites.filter { item ->
                        item.email.isNotEmpty() && item.email.isNotBlank()
                    })
                    // A boolean resource chooses between the real request and the simulation.
                    if (TermiusApplication.getAppContext().resources
                            .getBoolean(R.bool.ft_create_a_team_enable)) {
                        performCreateTeamRequest(teamName, invites)
                    } else {
                        performTestingCreation()
                    }
                }
                Effect.ShowSuccess -> {
                    groupActionsListener!!.onCopyHost()
                    formState.markTeamCreated()
                }
                Effect.ShowInvitesError -> groupActionsListener!!.onSelectHost()
                Effect.ShowNetworkError -> groupActionsListener!!.onHostsChanged()
                Effect.ShowUnknownError -> groupActionsListener!!.onHostSelectionCleared()
                Effect.Close -> groupActionsListener!!.onHostsLoaded()
                Effect.Finish -> groupActionsListener!!.onHostClicked(hostId)
                null -> {}
            }
        }
    }

    // Simulated team creation used while the create-a-team feature is disabled;
    // the outcome is picked by markers in the entered emails
    private fun performTestingCreation(): Job = scope.launch {
        // Waits a random 0 to 9999 ms.
        delay(Random.nextLong(10000))
        // Every invite whose email contains "notsent" is flagged as failed, whatever outcome is
        // chosen below.
        val error = invites.filter { it.email.contains("notsent") }
        error.forEach { it.isFailed = true }
        val isOffline = invites.any { it.email.contains("offline") }
        val isOopsie = invites.any { it.email.contains("oops") }
        when {
            isOffline -> stateMachine.transition(Event.NetworkError)
            isOopsie -> stateMachine.transition(Event.UnknownError)
            error.isNotEmpty() -> stateMachine.transition(Event.InvitesError)
            else -> stateMachine.transition(Event.Success)
        }
    }

    /**
     * Sends the team name and invite emails, stores the returned account and team data on success,
     * and fires exactly one outcome event. On a 400, it first flags the failed invites.
     */
    private fun performCreateTeamRequest(name: String, members: List<MemberItem>): Job = scope.launch {
        try {
            withContext(singleThreadDispatcher) {

                val apiKey = AppPreferences2.getInstance().getApiKey() ?: return@withContext
                apiKey.authorization ?: return@withContext
                val restInterface =
                    RetrofitHelper.getAuthSyncRestInterface(apiKey)

                // Only each member's email is sent.
                val expertMembers = members.map { TeamMemberInvite(it.email) }
                val request = CreateTeamTrialRequest(name, expertMembers)
                val response = restInterface.postCreateTeamForTrial(request)
                val body = response.body()

                if (response.isSuccessful && body != null) {
                    // All preference changes are batched in this editor and written once by apply
                    // below.
                    val editor = AppPreferences2.getInstance().getPreferences().edit()
                    body.account?.let { account ->
                        AppPreferences2.getInstance().setPlanType(account.planType)

                        editor.putString("key_account_now", account.now)
                        editor.putString("key_account_user_type", account.userType)
                        account.currentPeriod?.let { period ->
                            editor.putString(
                                "key_user_account_period_from",
                                period.from
                            )
                            editor.putString(
                                "key_user_account_period_until",
                                period.until
                            )
                        } ?: let {
                            // With no current period, values stored by an earlier response are
                            // removed.
                            editor.remove("key_user_account_period_from")
                            editor.remove("key_user_account_period_until")
                        }

                        val features = account.authorizedFeatures
                        if (features != null) {
                            // When features exist but the promo flag is null, the stored value is
                            // left untouched. Only a missing features object removes it.
                            features.showCreateTeamPromotions?.let {
                                editor.putBoolean(
                                    "authorized_feature_show_create_team_promo",
                                    it
                                )
                            }
                        } else {
                            editor.remove("authorized_feature_show_create_team_promo")
                        }

                        // putString returns the editor, so the removal runs only when
                        // expiredScreenType is null.
                        account.expiredScreenType?.let {
                            editor.putString("expired_screen_type", it)
                        } ?: editor.remove("expired_screen_type")

                        // A returned team is written to secure storage and analytics. With no
                        // team, those entries and two further secure-storage entries are removed,
                        // and the analytics team id is cleared.
                        body.team?.let { team ->
                            val secureStorage = AppPreferences2.getInstance().getSecureStorage()
                            secureStorage.write("7465616D5F696E666F5F6E616D65",
                                team.name.toByteArray())
                            secureStorage.write("7465616D5F696E666F5F6F776E6572",
                                team.owner.toByteArray())
                            editor.putBoolean("key_is_team_owner", team.isOwner)
                            Analytics.getInstance().setTeamId(team.id)
                        } ?: let {
                            val secureStorage = AppPreferences2.getInstance().getSecureStorage()
                            secureStorage.remove("7465616D5F696E666F5F6E616D65")
                            secureStorage.remove("7465616D5F696E666F5F6F776E6572")
                            secureStorage.remove("7465616D5F72656D6F74655F656E6372797074696F6E5F6B6579")
                            secureStorage.remove("7465616D5F6F776E65725F7075626C69635F6B6579")
                            editor.remove("key_is_team_owner")
                            Analytics.getInstance().clearTeamId()
                        }

                        // Pro mode is set whether or not a team came back.
                        AppPreferences2.getInstance().setProMode(account.proMode)
                    }

                    // Runs even when the body has no account, in which case the editor holds no
                    // changes.
                    editor.apply()
                    // Switches to Main because the transition's effects call UI listeners.
                    withContext(Dispatchers.Main) {
                        stateMachine.transition(Event.Success)
                    }
                } else {
                    val errorBody = response.errorBody()
                    // Only a 400 with an error body is parsed for per-invite errors. Any other
                    // unsuccessful response becomes UnknownError.
                    if (response.code() == 400 && errorBody != null) {
                        val gson = Gson()
                        val errorResponse = gson.fromJson(
                            errorBody.charStream(), CreateTeamErrorResponse::class.java)
                        errorResponse?.invites?.let {
                            // Errors are matched to invites by position. With error entries
                            // [{email:null},{email:"bad"}], only invites[1] is flagged. Entries
                            // beyond the list size are skipped.
                            it.forEachIndexed { index, itemError ->
                                if (!itemError.email.isNullOrEmpty()) {
                                    if (invites.size > index) {
                                        invites[index].isFailed = true
                                    }
                                }
                            }
                        }
                        // InvitesError is fired even if no invite was flagged.
                        withContext(Dispatchers.Main) {
                            stateMachine.transition(Event.InvitesError)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            stateMachine.transition(Event.UnknownError)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // A request cancelled because the view model was cleared reports nothing.
            if (e is CancellationException) throw e
            // Any other throwable, including a JSON parse failure, is reported as a network error.
            // This runs on Main through scope.
            stateMachine.transition(Event.NetworkError)
        }
    }

    override fun onContinueClicked() {
        stateMachine.transition(Event.Continue)
    }

    override fun onAddInviteClicked() {
        // With an empty list nothing happens. Otherwise a new empty row is added only when the
        // last row has non-blank text, and the listener then gets the non-blank rows.
        if (invites.isNotEmpty()) {
            val lastValue = invites.last().email
            if (lastValue.isNotEmpty() && lastValue.isNotBlank()) {
                invites.add(MemberItem())
                teamInviteListener?.onInvitesAdded(invites.filter {
                    it.email.isNotEmpty() && it.email.isNotBlank()
                })
                teamInviteListener?.onInviteRetried()
            } else {
                // The last row is blank, so no row is added.
                teamInviteListener?.onInvitesSent()
            }
        }
    }

    override fun onCloseClicked() {
        stateMachine.transition(Event.Close)
    }

    override fun onDoneClicked() {
        stateMachine.transition(Event.Done)
    }

    override fun onEditInvitesClicked() {
        stateMachine.transition(Event.EditInvites)
    }

    override fun onTabSelected(position: Int) {
        // Out-of-range positions are ignored. After removal, the listener gets rows with non-empty
        // emails, which here includes whitespace-only ones.
        if (invites.size > position && position >= 0) {
            invites.removeAt(position)
            teamInviteListener?.onInvitesAdded(invites.filter { it.email.isNotEmpty() })
        }
    }

    override fun onTeamStateChanged(listener: CreateTeamNavigator.TeamInviteListener) {
        this.teamInviteListener = listener
        // Makes sure the list ends with an empty row for typing: one is added when the list is
        // empty or its last row already has text.
        if (invites.isEmpty() || invites.last().email.isNotEmpty()) {
            val memberItem = MemberItem()
            invites.add(memberItem)
        }
        listener.onInviteAccepted()
        // Passes the current teamName to the newly attached listener.
        listener.onInviteRemoved(teamName)
        listener.onInvitesAdded(invites.filter { it.email.isNotEmpty() })
    }

    override fun onPromotionViewCreated(view: CreateTeamNavigator.PromoListener) {
        view.initPromoView()
    }

    override fun onSuccessViewCreated(view: CreateTeamNavigator.DismissListener) {
        view.onDismiss()
    }

    override fun onInvitesErrorViewCreated(view: CreateTeamNavigator.MembersListener) {
        view.onMembersReady()
        // The error screen lists only flagged rows that have an email.
        view.onMembersLoaded(invites.filter { it.isFailed && it.email.isNotEmpty() })
    }

    override fun onGroupActionsLoaded(
        listener: CreateTeamNavigator.GroupActionsListener,
        hostId: Long
    ) {
        // Must be called before any event that runs an effect, since every effect uses this
        // listener.
        this.groupActionsListener = listener
        this.hostId = hostId
        stateMachine.transition(Event.Loading)
    }

    override fun onNetworkErrorViewCreated(view: CreateTeamNavigator.FooterListener) {
        view.onFooterAction()
    }

    override fun onUnknownErrorViewCreated(view: CreateTeamNavigator.ErrorListener) {
        view.initErrorView()
    }

    override fun onSendingViewCreated(view: CreateTeamNavigator.ViewPagerListener) {
        view.onPagerReady()
        view.onPageChanged(R.string.create_team_promo_screen_sending_invites_title)
    }

    override fun onEmailEntered(email: String) {
        // The entered value becomes the team name sent with the request.
        teamName = email
        teamInviteListener?.onInviteStarted()
    }

    override fun onBackClicked() {
        stateMachine.transition(Event.Back)
    }

    override fun onBackPressed() {
        stateMachine.transition(Event.Back)
    }

    override fun onInviteEmailRemoved(emailTag: String) {
        teamInviteListener?.onInvitesCleared()
        // The tag is written into the row being edited, the last one. A row is created only when
        // the list is empty.
        if (invites.isEmpty()) {
            val memberItem = MemberItem(false, emailTag)
            invites.add(memberItem)
        } else {
            invites.last().email = emailTag
        }
    }

    override fun onRetryClicked() {
        stateMachine.transition(Event.Retry)
    }

    override fun onSkipClicked() {
        stateMachine.transition(Event.Close)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels the scope's coroutines before closing the dispatcher they may be running on.
        viewModelJob.cancel()
        singleThreadDispatcher.close()
    }

    override fun onTeamInfoLoaded() {
        // isNotBlank already implies isNotEmpty, so each check means text other than whitespace.
        val isTeamNameValid = teamName.isNotEmpty() && teamName.isNotBlank()
        val isListValid = invites.any { it.email.isNotEmpty() && it.email.isNotBlank() }
        // Sending starts only with a team name and at least one usable invite. Otherwise each
        // failed check reports to the listener separately, so both may fire.
        if (isTeamNameValid && isListValid) {
            stateMachine.transition(Event.SendInvites)
        } else {
            if (!isTeamNameValid) {
                teamInviteListener?.onInvitesValidated()
            }
            if (!isListValid) {
                teamInviteListener?.onInviteFailed()
            }
        }
    }
}
