/*
 * Runs the sign-up form on the shared login layout. It hides the login-only widgets and sends each
 * password edit to a strength view model, whose LiveData drives a strength bar, a warning,
 * suggestions and an optional breach-check link. Pressing Done checks that the device is online,
 * validates the stored email and password, and asks the sync helper whether the username is free.
 * When that check succeeds, it builds a User and registers it, as a trial or not depending on the
 * fragment arguments. Results return to handleServiceCallback keyed by action string, and an
 * optional Google button signs in through Firebase and switches the form into password-setup mode.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Placeholder
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.nulabinc.zxcvbn.Strength
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.SessionManager
import com.server.auditor.ssh.client.billing.ProductConstants
import com.server.auditor.ssh.client.crypto.keystore.KeyStorePasswordSetupListener
import com.server.auditor.ssh.client.crypto.StatusListener
import com.server.auditor.ssh.client.onboarding.SocialLoginExperiment
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity
import com.server.auditor.ssh.client.synchronization.api.models.SASettings
import com.server.auditor.ssh.client.synchronization.api.models.user.User
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.utils.BusProvider
import com.server.auditor.ssh.client.utils.EmailValidator
import com.server.auditor.ssh.client.utils.ThemeUtils
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.analytics.AvoTracker
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.widget.PasswordStrengthBar

import java.util.Locale

/**
 * Builds on AbstractLoginFragment, whose viewModel, progressDialog, syncServiceHelper,
 * storeInputCredentials and error helpers are used throughout. viewModel2 holds only the
 * password-strength and breach-check state.
 */
class RegistrationFragment : AbstractLoginFragment() {

    /**
     * Assigned in onCreate. Its password field holds an experiment value string that is compared
     * with "restricted-registration" and "baseline" to choose how strength feedback behaves. Its
     * minimumLength holds the future_type argument.
     */
    private lateinit var viewModel2: PasswordStrengthViewModel
    /**
     * Assigned in onCreate only when an activity is attached. The Google button click in
     * setupViews reads it, so onCreate must have run with a host first.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Set alongside googleSignInClient in onCreate and read in handleGoogleTask for the credential
     * exchange and the current user.
     */
    private lateinit var firebaseAuth: FirebaseAuth

    companion object {

        /**
         * @param isTrial - Whether the account is registered as a trial
         * @param futureType - Stored in the view model and reported to analytics
         * when a trial account is created
         */
        fun newInstance(
            isTrial: Boolean = false,
            futureType: Int? = null
        ): RegistrationFragment {
            // The keys must stay in sync with their readers. "is_trial" is read in
            // navigateAfterCheck and "future_type" in onViewCreated.
            val bundle = Bundle()
            val fragment = RegistrationFragment()
            bundle.putBoolean("is_trial", isTrial)
            // future_type is written only when it is non-null. For example, newInstance(true)
            // stores no key, so onViewCreated falls back to 109 for minimumLength.
            futureType?.let { bundle.putInt("future_type", it) }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Reworks the inherited login layout for sign-up. It prefills the email from viewModel.token,
     * hides the sync-key checkbox and the forgot-password button, relabels the password hint, and
     * wires up strength feedback, the sign-in link and the Done button. Every step uses
     * requireView(), so it must run after the view exists.
     */
    override fun setupViews() {
        // The base setup runs first, so the visibility and text changes below override whatever it
        // applied.
        super.setupViews()
        if (!TextUtils.isEmpty(viewModel.token)) {
            requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin)
                .setText(viewModel.token)
        }
        // The checkbox is hidden but still read in validateAndRegister. The sync-identities
        // setting is therefore saved from whatever checked state it holds.
        requireView().findViewById<CheckBox>(ViewIds.checkBoxSyncSshKeyPassword)
            .visibility = View.GONE
        requireView().findViewById<Button>(ViewIds.buttonForgotPassword)
            .visibility = View.GONE
        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
            .setFloatingLabelText(getString(R.string.set_password_hint))
        observePasswordStrength()
        showAlreadyHaveAccount()
        setupDoneButton()
        // The Google button appears only for the "newWelcomeWithGoogle" variant. Every other
        // value, including null, hides it.
        val variant = SocialLoginExperiment.INSTANCE.socialLoginVariant
        if (variant == "newWelcomeWithGoogle"){
            requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button).let {
                it.visibility = View.VISIBLE
                it.setOnClickListener{ clickedView ->
                    val signInIntent: Intent = googleSignInClient.signInIntent
                    // 7837 must match the request code checked in onActivityResult, or the sign-in
                    // result is ignored. handleGoogleTask dismisses the progress dialog shown
                    // next.
                    startActivityForResult(signInIntent, 7837)
                    progressDialog.show(clickedView.context)
                }
            }
        } else {
            requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button)
                .visibility = View.GONE
        }
        // When the base view model reports a Google login, password-setup mode is restored with
        // the token as the locked email. It is skipped if the token is null.
        if (viewModel.isLoginWithGoogle()) {
            viewModel.token?.let {
                applyPasswordSetupMode(it)
            }
        }
    }

    /**
     * Only request code 7837 is handled here. Resolving the task, and any ApiException it raises,
     * is left to handleGoogleTask.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7837) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleTask(task)
        }
    }

    /**
     * Runs inside the online checker's callback. When offline it shows a toast and returns before
     * anything is stored or shown. storeInputCredentials comes before validateAndRegister because
     * validation reads viewModel.token and viewModel.email, not the text fields.
     */
    override fun performLogin() {
        asyncOnlineChecker { isOnline ->
            if (!isOnline) {
                showToast(R.string.toast_internet_available)
                return@asyncOnlineChecker
            }
            storeInputCredentials()
            // The guard keeps a second show call away from a dialog that is already up, for
            // example after the Google flow showed one.
            if (!progressDialog.isShowing()) {
                progressDialog.show(context)
            }
            // Every early return in validateAndRegister dismisses this dialog. On success it stays
            // up until a service callback dismisses it.
            validateAndRegister()
        }
    }

    /**
     * Relabels the shared login button as Done and routes its clicks to performLogin, which starts
     * registration instead of login.
     */
    private fun setupDoneButton() {
        requireView().findViewById<MaterialButton>(ViewIds.login_button).let {
            it.setText(R.string.done)
            it.setOnClickListener {
                performLogin()
            }
        }
    }

    /**
     * Entered after Google sign-in. It sets the action bar title, disables the email field and
     * fills it with userName, hides the Google button and the sign-in link, shows the requirement
     * note, and focuses the password field. The title step is skipped when the host is not an
     * AppCompatActivity.
     */
    private fun applyPasswordSetupMode(userName: String) {
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.set_encryption_password_title)
        requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin).let {
            it.isEnabled = false
            it.setText(userName)
        }
        requireView().findViewById<MaterialButton>(ViewIds.login_button).setText(getText(R.string.done))
        setupPasswordRequirementNote()
        requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button).let {
            it.visibility = View.GONE
        }
        requireView().findViewById<LinearLayout>(ViewIds.alreadyHaveAnAccountLayout).let {
            it.visibility = View.GONE
        }
        requireView().findViewById<TextView>(ViewIds.password_requirement_note).let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).requestFocus()
    }

    /**
     * Builds "part1 part2" as one spannable in which only part2 is coloured, underlined and
     * clickable. from skips the joining space. For example, if part1 has 10 characters, from is 11
     * and to is the full length, so each span covers exactly part2.
     */
    private fun setupPasswordRequirementNote() {
        val learnMoreDescription = getString(R.string.password_requirement_note_part1)
        val learnMoreHref = getString(R.string.password_requirement_note_part2)
        val fullDescription = SpannableStringBuilder(learnMoreDescription)
        val from = learnMoreDescription.length + 1
        fullDescription.append(" ").append(learnMoreHref)
        val to = fullDescription.length
        fullDescription.setSpan(
            ForegroundColorSpan(
                ThemeUtils.getColorFromAttr(
                    requireView().findViewById<TextView>(
                        ViewIds.password_requirement_note
                    ).context, R.attr.colorAccent
                )
            ), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        fullDescription.setSpan(UnderlineSpan(), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The link opens in a browser if any activity resolves the VIEW intent. Otherwise the URL
        // is shown in a dialog, and nothing happens while the fragment is detached.
        fullDescription.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                val url = getString(R.string.learn_more_about_encryption_link)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                val activity = activity
                if (activity != null) {
                    if (intent.resolveActivity(activity.packageManager) != null) {
                        startActivity(intent)
                    } else {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.message_could_not_open_browser)
                        builder.setMessage(url)
                        builder.setPositiveButton(android.R.string.ok, null)
                        builder.show()
                    }
                }
            }
        }, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<TextView>(ViewIds.password_requirement_note).let {
            // LinkMovementMethod is what delivers taps to the ClickableSpan. Without it the styled
            // text renders, but clicks do nothing.
            it.movementMethod = LinkMovementMethod.getInstance()
            it.setText(fullDescription, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Shows the strength bar and links two pieces. Each password edit goes into viewModel2, and
     * the resulting Strength values from strengthLiveData redraw the feedback views. The observer
     * uses the fragment itself as its lifecycle owner.
     */
    private fun observePasswordStrength() {
        requireView().findViewById<PasswordStrengthBar>(ViewIds.password_strength_bar).visibility = View.VISIBLE
        // Null values are ignored. For "restricted-registration" the Done button is first
        // disabled, and it becomes enabled again only when the score reaches 3 or a breach check
        // comes back clean or fails. Every other variant enables it here.
        viewModel2.strengthLiveData.observe(this, Observer<Strength?> { strength ->
            if (strength != null) {
                requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled =
                    viewModel2.password != "restricted-registration"
                updateStrengthBar(strength)
                requireView().findViewById<Placeholder>(ViewIds.placeholder1).visibility = View.VISIBLE

                // Applies to zxcvbn scores 3 and 4. Non-"baseline" variants swap the warning and
                // suggestions for the breach-check link. "baseline" only hides the breach-check
                // widgets and never offers the check.
                if (strength.score >= 3) {
                    requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled = true
                    if (viewModel2.password != "baseline")
                    {
                        hideSuggestions()
                        setupBreachCheckLink(strength)
                        requireView().findViewById<AppCompatTextView>(ViewIds.hibp_info).visibility = View.GONE
                    } else {
                        initFieldValidators()
                        requireView().findViewById<AppCompatTextView>(ViewIds.hibp_info).visibility = View.GONE
                    }
                } else {
                    // Below score 3, non-"baseline" variants show zxcvbn's warning and
                    // suggestions. "baseline" hides all text feedback, so only the bar reflects
                    // strength.
                    if (viewModel2.password != "baseline")
                    {
                        updateStrengthFeedback(strength)
                    } else {
                        initFieldValidators()
                        hideSuggestions()
                    }
                }
            }
        })
        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // A pending breach check for the previous text is cancelled before the new
                    // text is scored. This keeps a late result from being applied to a password
                    // the user has since changed.
                    viewModel2.cancelBreachChecking()
                    viewModel2.updatePassword(editable.toString())
                }

                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }
            })
    }

    /**
     * setupBreachCheckLink attaches this listener with the Strength that was current at that time.
     * A click hides the feedback, shows progress, runs the check, and renders one of three
     * outcomes. It changes the captured Strength's score, so the bar is redrawn from that same
     * object.
     */
    private inner class BreachLinkClickListener internal constructor(private val strength: Strength) :
        View.OnClickListener {
        override fun onClick(view: View) {
            requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled =
                viewModel2.password != "restricted-registration"
            hideSuggestions()
            showBreachProgress()
            // In the branches below, a resultCode above 0 is treated as breached, 0 as not found,
            // and any negative value as a failed check, which offers a retry.
            checkPasswordBreach { resultCode ->
                requireView().findViewById<AppCompatTextView>(ViewIds.check_password_hibp_events).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.hibp_checking_progress).visibility = View.GONE
                // After any result, the info text becomes a link explaining how passwords are
                // checked. It uses the same browser-or-dialog fallback as the requirement note.
                requireView().findViewById<AppCompatTextView>(ViewIds.hibp_info).let {
                    it.visibility = View.VISIBLE
                    it.setOnClickListener {
                        val link = getString(R.string.how_we_check_passwords)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        val activity = getActivity()
                        if (activity != null) {
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                startActivity(intent)
                            } else {
                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(R.string.message_could_not_open_browser)
                                builder.setMessage(link)
                                builder.setPositiveButton(android.R.string.ok, null)
                                builder.show()
                            }
                        }
                    }
                }
                if (resultCode > 0) {
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning)
                        .let {
                            it.text = getString(R.string.password_was_breached_message)
                            it.visibility = View.VISIBLE
                        }
                    // The score is forced to 0 so the bar redraws at its lowest level. The button
                    // rule then matches the observer's first line: it is disabled only for
                    // "restricted-registration".
                    strength.score = 0
                    requireView().findViewById<PasswordStrengthBar>(ViewIds.password_strength_bar)
                        .setStrength(strength)
                    requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled =
                        viewModel2.password != "restricted-registration"
                    // Analytics records YES here and NO in the clean branch. A failed check
                    // records nothing.
                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.YES)
                } else if (resultCode == 0) {
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1)
                        .let {
                            it.text = getString(R.string.password_is_not_pwned_message)
                            it.visibility = View.VISIBLE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    // A clean result enables Done for every variant, including
                    // "restricted-registration".
                    requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled = true
                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.NO)
                } else {
                    // The link is attached again with the same Strength so the user can retry, and
                    // Done is enabled whatever the variant.
                    setupBreachCheckLink(strength)
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning)
                        .let {
                            it.text = getString(R.string.hibp_checking_something_went_wrong)
                            it.visibility = View.VISIBLE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2)
                        .let {
                            it.text = ""
                            it.visibility = View.GONE
                        }
                    requireView().findViewById<AppCompatTextView>(ViewIds.hibp_info).visibility = View.GONE
                    requireView().findViewById<MaterialButton>(ViewIds.login_button).isEnabled = true
                }
            }
        }
    }

    /**
     * Checks the text currently in the field rather than viewModel2's copy, and passes onResult
     * through to startPasswordBreachChecking.
     */
    private fun checkPasswordBreach(onResult: (Int) -> Unit) {
        val editText = requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
        viewModel2.startPasswordBreachChecking(editText.text.toString(), onResult)
    }

    /**
     * Shows the "already have an account" link. Tapping it queues a start of LoginActivity on the
     * main thread's handler and then finishes this activity. FLAG_ACTIVITY_FORWARD_RESULT passes
     * this activity's result target on to LoginActivity, so LoginActivity's result goes to whoever
     * started this screen.
     */
    private fun showAlreadyHaveAccount() {
        requireView().findViewById<LinearLayout>(ViewIds.alreadyHaveAnAccountLayout).visibility =
            View.VISIBLE

        requireView().findViewById<Button>(ViewIds.alreadyHaveAnAccount)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Handler() binds to the looper of the click thread, which is the main thread.
                    // Posting defers startActivity until after the click returns, so finish()
                    // below is requested first.
                    val handler = Handler()
                    handler.post(object : Runnable {
                        override fun run() {
                            val intent = Intent(
                                context,
                                LoginActivity::class.java
                            )
                            intent.action = "sa_action_login"
                            intent.putExtra("is_need_update_subscription", true)
                            intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
                            startActivity(intent)
                        }
                    })
                    val activity = activity
                    activity?.finish()
                }
            })


    }

    /**
     * Hides only the breach-check widgets: the link, the progress row and the info text. The
     * warning and suggestion views are left to the caller.
     */
    private fun initFieldValidators() {
        requireView().findViewById<AppCompatTextView>(ViewIds.check_password_hibp_events).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.hibp_checking_progress).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(ViewIds.hibp_info).visibility = View.GONE
    }

    /**
     * Replaces the placeholder with the breach-check link. A new listener is attached on every
     * call, so each click checks against the most recent Strength passed here.
     */
    private fun setupBreachCheckLink(strength: Strength) {
        requireView().findViewById<Placeholder>(ViewIds.placeholder1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.hibp_checking_progress).visibility = View.GONE

        requireView().findViewById<AppCompatTextView>(ViewIds.check_password_hibp_events).run {
            this.visibility = View.VISIBLE
            this.setOnClickListener(BreachLinkClickListener(strength))
        }
    }

    /**
     * Progress replaces the link while a check runs. The listener's callback hides both views
     * again when a result arrives.
     */
    private fun showBreachProgress() {
        requireView().findViewById<AppCompatTextView>(ViewIds.check_password_hibp_events).visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.hibp_checking_progress).visibility = View.VISIBLE
    }

    /**
     * An empty password clears all feedback. Otherwise zxcvbn's English warning and suggestions
     * are shown and the breach-check widgets are hidden.
     */
    private fun updateStrengthFeedback(strength: Strength) {
        if (strength.password.isNotEmpty()) {
            initFieldValidators()
            showWarning(strength.feedback.getWarning(Locale.ENGLISH))
            showSuggestions(strength.feedback.getSuggestions(Locale.ENGLISH))
        } else {
            hideSuggestions()
            initFieldValidators()
        }
    }

    private fun updateStrengthBar(strength: Strength) {
        requireView().findViewById<PasswordStrengthBar>(ViewIds.password_strength_bar).setStrength(strength)
    }

    /**
     * An empty warning only hides the warning view. The placeholder keeps whatever visibility it
     * had.
     */
    private fun showWarning(warning: String) {
        if (warning.isNotEmpty()) {
            requireView().findViewById<Placeholder>(ViewIds.placeholder1).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning).run {
                text = warning
                visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning).visibility = View.GONE
        }
    }

    /**
     * At most two suggestions are shown. For example, three suggestions display [0] and [1], and a
     * single suggestion hides the second view. With no suggestions, a default suggestion string
     * fills the first view, so a non-empty password scoring below 3 still gets some advice.
     */
    private fun showSuggestions(suggestions: List<String>) {
        if (suggestions.isNotEmpty()) {
            requireView().findViewById<Placeholder>(ViewIds.placeholder1).visibility = View.GONE

            requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1).run {
                text = suggestions[0]
                visibility = View.VISIBLE
            }
            if (suggestions.size > 1) {
                requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2).run {
                    text = suggestions[1]
                    visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2).visibility = View.GONE
            }
        } else {
            requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1).run {
                visibility = View.VISIBLE
                text = getString(R.string.default_password_strength_suggestion)
            }
            requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2).visibility = View.GONE
        }
    }

    /**
     * Only visibility changes here. The old text stays in the views until the next showWarning,
     * showSuggestions or breach result overwrites it.
     */
    private fun hideSuggestions() {
        requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_warning).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion1).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(ViewIds.password_strength_suggestion2).visibility = View.GONE
    }

    /**
     * Runs three checks in order: email present, email format valid, then viewModel.email
     * non-empty, which is reported as an empty password. Each failure dismisses the progress
     * dialog from performLogin before reporting, so no early return leaves it showing.
     */
    private fun validateAndRegister() {
        if (TextUtils.isEmpty(viewModel.token)) {
            progressDialog.dismiss()
            showErrorResource(R.string.enter_email)
            return
        }

        if (!EmailValidator.isValid(viewModel.token)) {
            progressDialog.dismiss()
            showErrorResource(R.string.error_incorrect_format)
            return
        }

        if (TextUtils.isEmpty(viewModel.email)) {
            progressDialog.dismiss()
            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).error =
                getString(R.string.error_empty_password)
            return
        }

        // The checkbox state is saved before any network call. It stays saved even if the username
        // check or registration fails later.
        viewModel.settings
            .edit()
            .putBoolean(
                getString(R.string.settings_key_sync_identities),
                requireView().findViewById<CheckBox>(ViewIds.checkBoxSyncSshKeyPassword).isChecked
            )
            .apply()

        finishRegistration()
    }

    /**
     * Only starts the username check. The answer arrives in handleServiceCallback as
     * "action_check_username", which calls navigateAfterCheck when the name is free.
     */
    private fun finishRegistration() {
        syncServiceHelper.checkUsername(viewModel.token, this)
        viewModel.token
    }

    /**
     * Builds the User for registration from the base view model and any stored purchase data. A
     * missing purchase token becomes "" and a missing SKU becomes the monthly product.
     * viewModel.password fills both password positions, and the package name is sent as the device
     * name.
     */
    private fun navigateAfterCheck() {
        val purchaseToken =
            viewModel.settings.getString("sa_pro_purchase_tooken", "")
        val subscription = viewModel.settings.getString(
            "sa_pro_subscription_sku",
            ProductConstants.MONTHLY_SUBSCRIPTION
        )
        val deviceName = requireActivity().packageName
        val authPassword = viewModel.password
        val user = User(
            viewModel.token,
            authPassword,
            authPassword,
            "google_play",
            purchaseToken,
            subscription,
            "",
            deviceName
        )
        // requireArguments throws if no bundle was set. newInstance always sets one, and a missing
        // "is_trial" key counts as non-trial.
        val isTrial = requireArguments().getBoolean("is_trial", false)
        if (isTrial) {
            if (viewModel2.minimumLength == 117) {
                // future type 117 has no separate handling
            }
            // The second argument is the trial flag. Results for both registration kinds come back
            // under "action_registration" and "action_registration_for_trial".
            syncServiceHelper.register(user, true, this)
        } else {
            syncServiceHelper.register(user, false, this)
        }
    }

    /**
     * Dispatches sync-helper results by action string, and unknown actions are ignored. Success
     * chains forward: the username check leads to navigateAfterCheck, successful registration
     * leads to authenticateWithPush, and successful "action_login" sets up the key store and
     * finishes with result 1. Each failure branch dismisses the progress dialog and shows an
     * error.
     */
    override fun handleServiceCallback(action: String, resultCode: Int, resultData: Bundle) {
        when (action) {
            "action_check_username" -> if (resultCode != 200) {
                // A non-200 status means the check itself failed. The server message is used when
                // present, and the generic format error otherwise.
                val resultMessage = resultData.getString(
                    "bundle_result_message",
                    getString(R.string.error_incorrect_format)
                )
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss()
                }
                showError(resultMessage)
            } else {
                // true means the username is free and registration proceeds. false, including when
                // the key is absent, is treated as an email already in use.
                val checkingResult =
                    resultData.getBoolean("bundle_result", false)
                if (checkingResult) {
                    navigateAfterCheck()
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss()
                    }
                    showErrorResource(R.string.this_email_already_used)
                    val activity = activity
                    if (activity != null) {
                        // The existing-account dialog is shown only while an activity is attached.
                        // OK posts ExistingAccountEvent carrying the login field's current text,
                        // and Cancel uses CancelClickListener.
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(R.string.existing_account)
                        builder.setMessage(R.string.existing_account_dialog_text)
                        builder.setPositiveButton(
                            resources.getText(R.string.ok)
                        ) { di, which ->
                            BusProvider.getBus().post(
                                ExistingAccountEvent(
                                    requireView().findViewById<MaterialEditText>(
                                        ViewIds.editTextLogin
                                    ).text.toString()
                                )
                            )
                        }
                        builder.setNegativeButton(
                            resources.getText(R.string.cancel).toString()
                                .uppercase(Locale.ENGLISH),
                            CancelClickListener
                        )
                        val baseDialog = builder.create()
                        // Button colours are applied in an OnShowListener because
                        // AlertDialog.getButton returns its buttons only once the dialog has been
                        // shown.
                        baseDialog.setOnShowListener(
                            ButtonColorListener(
                                baseDialog,
                                activity
                            )
                        )
                        baseDialog.show()
                    }
                }
            }
            "action_login" -> {
                // Both 200 and 201 count as success. Every other status marks the password field
                // with the wrong-credentials error.
                if (resultCode != 200 && resultCode != 201) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss()
                    }
                    showErrorResource(R.string.error_wrong_login_password)
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).setHideUnderline(
                        false
                    )
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).error =
                        getString(R.string.error_wrong_login_password)
                } else {
                    // handleSyncResult receives two listeners. onKeyStored starts a full sync and
                    // finishes with result 1, and onStatus shows the detailed status text in a
                    // dialog titled "Registration".
                    handleSyncResult(object : KeyStorePasswordSetupListener() {
                        override fun onKeyStored() {
                            if (progressDialog.isShowing()){
                                progressDialog.dismiss()
                            }

                            // The activity is finished only while the fragment is visible.
                            // Otherwise the dialog is dismissed and the screen stays open.
                            if (isVisible) {
                                SASettings(activity)
                                App.getInstance().startFullSync()
                                requireActivity().setResult(1, requireActivity().intent)
                                requireActivity().finish()
                            }

                        }
                    },  object : StatusListener {
                        override fun onStatus(opeSSHDetailedStatus: String?) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss()
                            }

                            AlertDialog.Builder(activity)
                                .setMessage(opeSSHDetailedStatus)
                                .setTitle("Registration")
                                .setPositiveButton(
                                    android.R.string.ok,
                                    null
                                )
                                .show()
                        }
                    }, resultData)
                }
            }

            "action_registration" -> {
                // Only 201 counts as success. The stored purchase token and SKU are removed first,
                // so a later navigateAfterCheck falls back to "" and the monthly product.
                if (resultCode == 201) {
                    with(viewModel.settings.edit()) {
                        this.remove("sa_pro_purchase_tooken")
                        this.remove("sa_pro_subscription_sku")
                        this.apply()
                    }
                    authenticateWithPush()
                } else {
                    showErrorMessage(resultData)
                }
            }
            "action_registration_for_trial" -> {
                if (resultCode == 201) {
                    // The future type sent to analytics is derived from viewModel2.minimumLength,
                    // which is the future_type argument or 109.
                    Analytics.getInstance().sendTrialAccountCreatedEvent(viewModel.token,
                        Analytics.getInstance().getFutureTypeValue(viewModel2.minimumLength),
                        viewModel.isLoginWithGoogle()
                    )
                    val activity = activity
                    if (activity != null) {
                        // The email and viewModel.email are added to the host's own intent as
                        // TrialLoginActivity extras, and that intent is returned with result 2.
                        val loginIntent = activity.intent
                        loginIntent.putExtra(TrialLoginActivity.NAME_EXTRA, viewModel.token)
                        loginIntent.putExtra(
                            TrialLoginActivity.PASSWORD_EXTRA,
                            viewModel.email
                        )
                        activity.setResult(2, loginIntent)
                        SessionManager.getInstance().onUserRegistered()
                        activity.finish()
                    }
                } else if (resultCode == 490) {
                    // Status 490 carries a JSON body that Gson parses into
                    // MinimalVersionErrorModel. Its toString() is shown both as the screen error
                    // and as the password field's error.
                    val errorBody = resultData.getString("bundle_error_body")
                    val errorModel =
                        Gson().fromJson(errorBody, MinimalVersionErrorModel::class.java)
                    showError(errorModel.toString())
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).setHideUnderline(
                        false
                    )
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).error =
                        errorModel.toString()
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss()
                    }
                } else {
                    showErrorMessage(resultData)
                }
            }
        }
    }

    /**
     * getResult throws ApiException when Google sign-in failed, and that path only dismisses the
     * dialog. On success the account's ID token becomes a Firebase credential. If the Firebase
     * sign-in succeeds, the user's email switches the form to password-setup mode; otherwise its
     * localized error message is shown. The completion listener dismisses the dialog either way.
     */
    private fun handleGoogleTask(completedTask: Task<GoogleSignInAccount>) {
        activity?.let { activity ->
            try {
                completedTask.getResult(ApiException::class.java)?.let {
                    val authCredential = GoogleAuthProvider.getCredential(it.idToken, null)
                    firebaseAuth.signInWithCredential(authCredential).addOnCompleteListener(activity
                    ) { task ->
                        if (task.isSuccessful) {
                            val firebaseUser = firebaseAuth.currentUser
                            firebaseUser?.email?.let {
                                applyPasswordSetupMode(it)
                            }
                        } else {
                            task.exception?.localizedMessage?.let { message ->
                                showError(message)
                            }
                        }
                        progressDialog.dismiss()
                    }
                }
            } catch (e: ApiException) {
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Shared failure path. It uses the server message or the generic format error, and dismisses
     * the dialog before showing it.
     */
    private fun showErrorMessage(resultData: Bundle) {
        val resultMessage = resultData.getString(
            "bundle_result_message",
            getString(R.string.error_incorrect_format)
        )
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }
        showError(resultMessage)
    }

    /**
     * Sets FLAG_SECURE on the host window for this fragment's lifetime, which keeps the window out
     * of screenshots; onDestroy clears it. viewModel2 gets the experiment value before setupViews
     * observes it. The Google client requests an ID token, which handleGoogleTask needs for the
     * Firebase credential, and the email.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE)
        viewModel2 = ViewModelProvider(this).get(PasswordStrengthViewModel::class.java)
        viewModel2.password = PasswordStrengthExperiment.INSTANCE.passwordStrengthValue
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)
            firebaseAuth = FirebaseAuth.getInstance()
            // When the user did not arrive through Google, both the Firebase and the Google
            // sessions are signed out, so the next Google button tap starts without a cached
            // account.
            if (!viewModel.isLoginWithGoogle()) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }
        }
    }

    /**
     * Clears the flag set in onCreate. The host window would otherwise keep FLAG_SECURE after this
     * fragment is gone.
     */
    override fun onDestroy() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onDestroy()
    }

    /**
     * Each time the view is created, minimumLength is overwritten from the arguments. It falls
     * back to 109 when future_type was not passed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            viewModel2.minimumLength = it.getInt(
                "future_type",
                109
            )
        }
    }

}

/**
 * Cancels the existing-account dialog without posting any event, so the form stays as it was.
 */
private object CancelClickListener :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}

/**
 * Colours the dialog buttons when the dialog is shown: R.color.accent for positive and
 * R.color.black_alpha_54 for negative. It must be registered before show() so both buttons exist
 * when onShow runs.
 */
private class ButtonColorListener internal constructor(
    private val baseDialog: AlertDialog,
    private val activity: FragmentActivity
) :
    DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface) {
        val positiveButton = baseDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val negativeButton = baseDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.accent))
        negativeButton.setTextColor(
            ContextCompat.getColor(
                activity,
                R.color.black_alpha_54
            )
        )
    }
}
