/*
 * Runs a multi-screen flow in which the user enters a verification code and a new password and
 * then starts a migration through CryptoMigrationUseCase. Each screen hands itself to one
 * attachView overload. A FlowNavigator built from the first NavigationView switches screens by
 * pushing states, going back, closing or finishing. The three use cases call back into this class
 * through their view interfaces, and those callbacks update whichever ForgotPasswordView or
 * ChangePasswordView is attached, while StateData carries the code, password and strength verdict
 * between them. The NavigationView must be attached before any path reaches the navigator.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import com.nulabinc.zxcvbn.Strength
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.AppServices
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.passwordstrength.CryptoCodeUseCase
import com.server.auditor.ssh.client.app.passwordstrength.CryptoMigrationUseCase
import com.server.auditor.ssh.client.app.passwordstrength.PasswordStrengthUseCase
import com.server.auditor.ssh.client.app.repository.NewCryptoCodeRepo
import com.server.auditor.ssh.client.app.repository.RetryDelay
import kotlinx.coroutines.Job
import java.util.Locale

/**
 * Acts both as the presenter for every screen of the flow and as the view that the three use cases
 * report to.
 */
class NewCryptoViewModel: ViewModel(), AuthFlowContract,
    PasswordStrengthUseCase.View2, CryptoCodeUseCase.CodeView, CryptoMigrationUseCase.MigrationView {

    /**
     * Set only by attachView(NavigationView); onLandingLinkClicked and the first navigator
     * creation both dereference it with !!.
     */
    private var callback: AuthFlowContract.NavigationView? = null
    /**
     * The code-and-password screen. Strength and timer callbacks do nothing while it is null,
     * which is the case after back, cancel, enable or pause.
     */
    private var view: AuthFlowContract.ForgotPasswordView? = null
    private var sessionView: AuthFlowContract.ChangePasswordView? = null
    /**
     * True only while the landing screen is attached; attaching the reset or change-password
     * screen clears it.
     */
    private var isConnecting: Boolean = false
    /**
     * Set when a migration request starts and cleared on success or on any failure callback.
     */
    private var isSyncing: Boolean = false
    /**
     * Set by showSuccess and never cleared in this class.
     */
    private var isStarted: Boolean = false
    private var job: Job? = null

    /**
     * Not synchronized and reads callback with !!, so the first call to getStateHolder() must come
     * after attachView(NavigationView) on the same thread. Later attachments keep the navigator
     * and its back stack but hand it the new view.
     */
    private val stateHolderLazy = lazy(LazyThreadSafetyMode.NONE) {
        FlowNavigator(callback!!)
    }

    /**
     * Each use case is created on first use with this ViewModel as its view. Because onCleared
     * reads all three, it also creates any that were never used.
     */
    private val passwordInteractorLazy = lazy {
        PasswordStrengthUseCase(this)
    }

    private val timerInteractorLazy = lazy {
        CryptoCodeUseCase(this, NewCryptoCodeRepo(AppServices.getCryptoCodeApi()))
    }

    private val syncInteractorLazy = lazy {
        // The migration use case receives a fresh RetryDelay and the migration API from
        // AppServices.
        CryptoMigrationUseCase(this, RetryDelay(), AppServices.getCryptoMigrationApi())
    }

    /**
     * Holds the inputs shared across callbacks: the text callbacks write code and password, and
     * updateContinueState and the migration calls read them. The back, cancel and landing paths
     * blank them.
     */
    private val state = StateData()

    private fun getTimerInteractor() = timerInteractorLazy.value
    private fun getSyncInteractor() = syncInteractorLazy.value
    private fun getPasswordInteractor() = passwordInteractorLazy.value

    private fun getStateHolder() = stateHolderLazy.value

    /**
     * Checks the flags in order: landing attached finishes the flow, then success closes it, then
     * a running migration makes the call return, and otherwise the navigator goes back. For
     * example, isConnecting=false, isSyncing=true and isStarted=false returns without navigating.
     */
    override fun onStartRequested() {
        if (isConnecting) getStateHolder().finish() else
            if (isSyncing || isStarted) if (isStarted) getStateHolder().close() else return else getStateHolder().goBack()
    }

    /**
     * Drops only the password and the change-password screen; the entered code survives going
     * back.
     */
    override fun onSomethingChanged() {
        state.password = ""
        sessionView = null
        getStateHolder().goBack()
    }

    override fun onBackClicked() {
        state.password = ""
        state.code = ""
        view = null
        getStateHolder().goBack()
    }

    /**
     * Clears the same inputs as onBackClicked, but pushes the forgot-password state instead of
     * popping the stack.
     */
    override fun onCancelRequested() {
        state.password = ""
        state.code = ""
        view = null
        getStateHolder().pushState(AuthState.ForgotPasswordState.INSTANCE)
    }

    /**
     * Detaching the code screen first means later timer and strength callbacks are dropped.
     */
    override fun onEnableClicked() {
        view = null
        job?.cancel()
        getStateHolder().pushState(AuthState.ResetPasswordState.INSTANCE)
    }

    override fun onLandingLinkClicked() {
        callback!!.onNavigationStarted()
    }

    /**
     * Setting isStarted makes later start requests close the flow. The timer and strength checks
     * are stopped so they stop calling back before the confirmation screen is pushed.
     */
    override fun showSuccess() {
        isSyncing = false
        isStarted = true
        getTimerInteractor().stopTimer()
        getPasswordInteractor().cancel()
        getStateHolder().pushState(AuthState.ConfirmationState.INSTANCE)
    }

    override fun onDoItLaterClicked() {
        getStateHolder().finish()
    }

    override fun onRetryRequested() {
        getStateHolder().close()
    }

    /**
     * Sends whatever code and password state holds. updateContinueState enables the Continue
     * button only when both are non-blank and the strength verdict is enough.
     */
    override fun onContinueClicked() {
        getSyncInteractor().startNewPasswordMigration(state.code, state.password)
    }

    override fun onResendClicked() {
        getTimerInteractor().start()
    }

    /**
     * Attaching the code screen starts the code timer at once, with Continue disabled until the
     * input qualifies.
     */
    override fun attachView(forgotView: AuthFlowContract.ForgotPasswordView) {
        view = forgotView
        forgotView.setupListeners()
        forgotView.disableContinueButton()
        getTimerInteractor().start()
    }

    override fun attachView(sessionView: AuthFlowContract.ChangePasswordView) {
        view = null
        this.isConnecting = false
        this.sessionView = sessionView
        sessionView.setupView()
        sessionView.showLoginScreen()
        sessionView.disableSubmit()
        sessionView.hideSaving()
    }

    /**
     * If resumeCurrent() returns false, the inputs and screen references are reset and the landing
     * state is pushed; otherwise the existing back stack is kept along with the inputs.
     */
    override fun attachView(view: AuthFlowContract.NavigationView) {
        this.callback = view
        getStateHolder().setNavigationView(view)
        if (!getStateHolder().resumeCurrent()) {
            state.password = ""
            state.code = ""
            sessionView = null
            this.view = null
            getStateHolder().pushState(AuthState.LandingState.INSTANCE)
        }
    }

    /**
     * The result shown comes from the stored new-crypto preference, not from anything tracked in
     * this class.
     */
    override fun attachView(resetView: AuthFlowContract.ResetView) {
        isConnecting = false
        resetView.showForm()

        if (AppPreferences2.getInstance().isNewCryptoEnabled()) {
            resetView.showSuccess()
        } else {
            resetView.showError()
        }
    }

    override fun attachView(confirmView: AuthFlowContract.ConfirmationView) {
        confirmView.setupView()
    }

    override fun attachView(landing: AuthFlowContract.LandingView) {
        isConnecting = true
        landing.showLanding()
    }

    /**
     * Dropping both screen references makes callbacks that arrive while paused no-ops; the
     * forgot-password state is then pushed.
     */
    override fun onViewPaused() {
        this.view = null
        sessionView = null
        this.job?.cancel()
        getStateHolder().pushState(AuthState.ForgotPasswordState.INSTANCE)
    }

    /**
     * For example, code "AB12" with password "   " gives hasPassword false, so Continue stays
     * disabled even if the strength verdict is true.
     */
    private fun updateContinueState() {
        val codeValid = state.code.isNotEmpty() && !state.code.isBlank()
        val hasPassword = state.password.isNotEmpty() && !state.password.isBlank()
        val passwordStrong = state.isPasswordStrengthEnough
        if (codeValid && hasPassword && passwordStrong) view?.enableContinueButton() else view?.disableContinueButton()
    }

    override fun onCodeTextChanged(text: String) {
        // Normalizes the entered code to trimmed upper case
        val upperText = text.trim().uppercase(Locale.getDefault())
        // Writes back only when normalizing changed the text, for example " ab12" becomes "AB12".
        // State is updated only by onVerificationCodeChanged.
        if (!TextUtils.equals(upperText, text)) view?.setVerificationCode(upperText)
    }

    override fun onVerificationCodeChanged(code: String) {
        state.code = code
        updateContinueState()
    }

    override fun onResendCodeRequested() {
        // Runs the enter-password migration step with only the stored password; the code is not
        // passed.
        getSyncInteractor().startEnterPasswordMigration(state.password)
    }

    /**
     * Starts a breach lookup on the stored password; its progress comes back through the breach
     * callbacks below.
     */
    override fun onHibpEventsClicked() {
        view?.hideHibpEvents()
        getPasswordInteractor().checkHaveIBeenPwned(state.password)
    }

    /* PasswordStrengthUseCase.View2 */
    override fun showStrength(strength: Strength) {
        view?.setPasswordStrength(strength)
    }

    override fun showWarning(text: String) {
        if (text.isNotEmpty()) {
            view?.updatePasswordWarning(text)
        } else {
            view?.hidePasswordWarning()
        }
    }

    /**
     * At most two suggestions are shown, and null entries display as empty text. For example,
     * ["Add a word", null, "x"] shows "Add a word" and an empty second slot, and a one-item list
     * hides the second slot.
     */
    override fun showSuggestions(suggestions: List<String?>) {
        if (suggestions.isEmpty()) {
            view?.hidePasswordSuggestion1()
            view?.hidePasswordSuggestion2()
        } else {
            view?.setPasswordSuggestion1(suggestions[0] ?: "")
            if (suggestions.size > 1) {
                view?.setPasswordSuggestion2(suggestions[1] ?: "")
            } else {
                view?.hidePasswordSuggestion2()
            }
        }
    }

    override fun showStrongPassword() {
        view?.showHibpEvents()
    }

    /**
     * The strength verdict is cached in state, so code edits can re-evaluate Continue without
     * measuring again.
     */
    override fun showPasswordOk() {
        state.isPasswordStrengthEnough = true
        updateContinueState()
    }

    override fun clearWarning() {
        view?.showHibpChecking()
    }

    override fun showWeakPassword() {
        state.isPasswordStrengthEnough = false
        updateContinueState()
    }

    override fun showMeasureProgress() {
        view?.hideHibpInfo()
    }

    override fun hideMeasureProgress() {
        view?.hideHibpEvents()
    }

    override fun showBreachProgress() {
        view?.hideHibpChecking()
    }

    override fun hideBreachProgress() {
        view?.showHibpInfo()
    }

    override fun showBreachError() {
        // The breach check could not run: its progress ends and no breach is reported.
        view?.showHibpInfo()
    }

    /**
     * Stops all three use cases so none reports to this ViewModel after it is discarded.
     */
    override fun onCleared() {
        getPasswordInteractor().cancel()
        getTimerInteractor().stopTimer()
        getSyncInteractor().stopMigration()
        super.onCleared()
    }

    override fun showCodeRequested() {
        view?.showCodeWarningIcon()
        view?.showInvalidCodeMessage()
        view?.showConfirmationStatus()
    }

    override fun showSent() {
        view?.hideConfirmationStatus()
    }

    override fun showRemainingTime(time: Int) {
        view?.showCodeOkIcon()
        view?.showCodeSentTimer(time)
    }

    override fun showTimerFinished() {
        view?.showCodeOkIcon()
        view?.showResendCodeMessage()
    }

    override fun showError() {
        view?.showSendingCode()
    }

    override fun showLoading() {
        view?.hideSendingCode()
        view?.showConfirmationStatus()
    }

    override fun showInvalidFinished() {
        view?.showCodeWarningIcon()
        view?.showInvalidCodeMessage()
    }

    override fun showInvalidRemainingTime(time: Int) {
        view?.showCodeWarningIcon()
        view?.showInvalidCodeCountdown(time)
    }

    override fun showResendAvailable() {
        view?.showCodeWarningIcon()
        view?.showExpiredCodeMessage()
        view?.showConfirmationStatus()
    }

    /**
     * A migration failure on the change-password screen: clearing isSyncing lets start requests
     * navigate again, and that screen's form is reset.
     */
    override fun showAuthorizationStatus(error: Int) {
        isSyncing = false
        sessionView?.disableSubmit()
        sessionView?.showPasswordForm()
        sessionView?.showPasswordChanged()
        sessionView?.showWeakPassword()
        sessionView?.showMessage("error")
    }

    /**
     * A failure on the code screen unlocks back navigation and the inputs that
     * showMigrationStarted disabled.
     */
    override fun showPasswordStatus(ercode: Int) {
        isSyncing = false
        view?.hideProgress()
        view?.enableBackButton()
        view?.enableInputs()
        view?.showPasswordWarning("error")
    }

    /**
     * Locks the code screen while the migration runs; isSyncing makes onStartRequested ignore
     * start requests. The progress text comes from the app's string resources.
     */
    override fun showMigrationStarted() {
        isSyncing = true
        view?.hideHibpInfo()
        view?.hideConfirmationStatus()
        view?.hideStrengthWarning()
        view?.hideHibpEvents()
        view?.disableContinueButton()
        view?.disableBackButton()
        view?.disableInputs()
        view?.hidePasswordWarning()
        view?.hidePasswordSuggestion1()
        view?.hidePasswordSuggestion2()
        view?.showProgress(TermiusApplication.getAppContext().getString(R.string.new_crypto_enabling_new_crypto))
    }

    override fun showProgress() {
        isSyncing = true
        sessionView?.showLoginScreen()
        sessionView?.enableSubmit()
        sessionView?.clearFields()
        sessionView?.hidePasswordForm()
        sessionView?.showSaving()
    }

    /**
     * Unlocks the screen and hands the timer use case action 0, whereas showExpired hands it 1.
     */
    override fun showInvalid() {
        isSyncing = false
        view?.hideProgress()
        view?.enableBackButton()
        view?.enableInputs()
        getTimerInteractor().handleTimerAction(0)
    }

    override fun showExpired() {
        isSyncing = false
        view?.hideProgress()
        view?.enableBackButton()
        view?.enableInputs()
        getTimerInteractor().handleTimerAction(1)
    }

    /**
     * Each change stores the password and starts a new strength measurement. The results return
     * through the View2 callbacks above, which update the verdict and the Continue button.
     */
    override fun onNewPasswordChanged(password: String) {
        state.password = password
        getPasswordInteractor().measurePasswordStrength(password)
    }

    companion object
}
