package com.server.auditor.ssh.client.navigation

/**
 * The states, events and side effects of the create-a-team flow that CreateTeamPromotionViewModel drives
 * through its state machine.
 */
sealed class State {
    object Initial : State()
    object Promotion : State()
    object InvitesForm : State()
    object Sending : State()
    object Success : State()
    object InvitesError : State()
    object NetworkError : State()
    object UnknownError : State()
    object Finished : State()
    object Closed : State()
}

sealed class Event {
    object Loading : Event()
    object Continue : Event()
    object Close : Event()
    object Back : Event()
    object SendInvites : Event()
    object Success : Event()
    object InvitesError : Event()
    object NetworkError : Event()
    object UnknownError : Event()
    object Done : Event()
    object EditInvites : Event()
    object Retry : Event()
}

sealed class Effect {
    object ShowPromotion : Effect()
    object ShowInvitesForm : Effect()
    object SendInvites : Effect()
    object ShowSuccess : Effect()
    object ShowInvitesError : Effect()
    object ShowNetworkError : Effect()
    object ShowUnknownError : Effect()
    object Close : Effect()
    object Finish : Effect()
}

/**
 * How far the user got in the flow: the promotion seen, the form seen, the team created.
 */
class FormState {
    var isPromotionShown = false
        private set
    var isInvitesFormShown = false
        private set
    var isTeamCreated = false
        private set

    fun markPromotionShown() {
        isPromotionShown = true
    }

    fun markInvitesFormShown() {
        isInvitesFormShown = true
    }

    fun markTeamCreated() {
        isTeamCreated = true
    }
}
