/*
 * Drives a login screen that takes an email and password, or a Google sign-in, then hands the
 * credentials to a background service and reacts to its replies. A press of the login button
 * checks connectivity, validates the form, saves the credential and calls authenticate. The
 * service answers through handleServiceCallback, which routes team-membership checks, login
 * results and password-reset results. Errors are parsed from the JSON error body into two-factor
 * prompts, version errors or field messages. A successful login stores keys, starts a full sync
 * and finishes the activity. Google sign-in goes through Firebase and then switches the form into
 * an encryption-password prompt with the email locked. The shared progressDialog and
 * twoFactorHelper are opened and closed across these callbacks.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.valmenex.termius.libtermius.wrappers.SessionManager
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.ViewIds
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordHelper
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorHelper
import com.server.auditor.ssh.client.onboarding.SocialLoginExperiment
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.MinimalVersionErrorModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel
import com.server.auditor.ssh.client.utils.EventBus
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import com.server.auditor.ssh.client.utils.mergeissue.AlertDialogBuilderHelper
import com.server.auditor.ssh.client.widget.validation.FieldValidator
import java.net.HttpURLConnection

/**
 * Overrides performLogin, setupViews, handleServiceCallback and the lifecycle hooks of
 * AbstractLoginFragment; everything else is private flow between those entry points.
 */
class LoginFragment : AbstractLoginFragment() {

    /**
     * Assigned in onCreate only while an activity is attached; setupViews and
     * validateGoogleResponse read it later.
     */
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Created in onCreate; every later use dereferences it with !!, so it must exist before any
     * service callback or activity result arrives.
     */
    private var twoFactorHelper: TwoFactorHelper? = null

    /**
     * The online check answers through the lambda, so nothing after this call may assume the form
     * was validated or submitted. When offline, only a toast is shown and the fields are not
     * validated.
     */
    override fun performLogin() {
        asyncOnlineChecker { isOnline ->
            if (!isOnline) {
                showToast(R.string.toast_internet_available)
            } else {
                if (isLoginFormValid()) {
                    // Only a fully valid form reaches storage and authentication; an invalid one
                    // leaves the validators' field errors on screen.
                    storeInputCredentials()
                    setupPasswordListener()
                }
            }
        }
    }

    /**
     * Runs every check that applies instead of stopping at the first failure, so all field errors
     * appear together. For example, an empty email and an empty password both get an error and the
     * result is false. A filled but malformed email with a password gives only the format error.
     */
    private fun isLoginFormValid(): Boolean {
        val isEmailFilled = loginField.validate(
            R.string.enter_email,
            NonEmptyFieldPredicate.instance
        )

        // The format is only checked once the field is filled
        val isEmailValid = isEmailFilled && loginField.validate(
            R.string.error_incorrect_format,
            EmailFormatPredicate.instance
        )

        // Evaluated apart from the email result, so the password error still shows when the email
        // is already invalid.
        val isPasswordFilled = passwordField.validate(
            R.string.error_empty_password,
            NonEmptyPasswordPredicate.instance
        )

        return isEmailValid && isPasswordFilled
    }


    /**
     * Builds a Credential whose id is viewModel.token and whose password is read straight from the
     * password field, passes it to saveCredential, then starts authentication with the progress
     * dialog up.
     */
    fun setupPasswordListener() {
        val credential =
            Credential.Builder(viewModel.token)
        credential.setPassword(
            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).text.toString()
        )
        saveCredential(credential.build())

        // Guarded so that a second press while a request is running does not show the dialog
        // twice.
        if (!progressDialog.isShowing) {
            progressDialog.show(context)
        }
        authenticate()
    }


    /**
     * Applies the arguments written by createInstance, wires the buttons and decides whether
     * Google sign-in is offered.
     */
    override fun setupViews() {
        super.setupViews()
        val bundle = arguments
        // Only an instance created with a non-null email carries this flag; otherwise the banner
        // stays hidden and the email field is not prefilled.
        if (bundle != null && bundle.getBoolean("is_already_have_account", false)) {
            requireView().findViewById<LinearLayout>(ViewIds.alreadyHaveAnAccountView)
                .setVisibility(View.VISIBLE)
            val email = bundle.getString("already_entered_email", "")
            requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin).setText(email)
        }

        initFieldValidators()
        requireView().findViewById<MaterialButton>(ViewIds.login_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    performLogin()
                }
            })

        // Google sign-in is offered only for this exact variant string; any other value hides the
        // button.
        if (SocialLoginExperiment.INSTANCE.socialLoginVariant == "newWelcomeWithGoogle") {
            requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button)
                .setVisibility(View.VISIBLE)
            requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Request code 555 is matched in onActivityResult, which passes the
                        // returned intent to validateGoogleResponse; the progress dialog opened
                        // here is closed there.
                        googleSignInClient.signInIntent.let { intent ->
                            startActivityForResult(intent, 555)
                        }
                        progressDialog.show(view.context)
                    }
                })
        } else {
            requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button)
                .setVisibility(View.GONE)
        }

        // When the view model already holds a Google login, its token is the email, and the form
        // goes straight to the encryption-password prompt.
        if (viewModel.isLoginWithGoogle) {
            val email = viewModel.token
            if (email != null)
                promptEncryptionPassword(email)
        }
    }

    /**
     * Receives service replies keyed by action name; status is an HTTP status code and data
     * carries the error body or the flags each branch reads.
     */
    override fun handleServiceCallback(action: String, status: Int, data: Bundle) {
        when (action) {
            "action_check_team_membership" -> if (HttpURLConnection.HTTP_OK > status || HttpURLConnection.HTTP_MULT_CHOICE <= status) {
                // Any status outside 200 to 299 counts as a failure, so 401 lands here while 204
                // goes to handleTeamMembership. Anything thrown while reporting is swallowed, so
                // the two-factor state and progress dialog below are still reset.
                try {
                    handleLoginError(status, data.getString("bundle_error_body") ?: "")
                } catch (ignored: Throwable) {
                }

                twoFactorHelper!!.setInProgress(false)
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            } else {
                // A 2xx reply continues with handleTeamMembership, which either pushes
                // authentication or opens the team login screen.
                handleTeamMembership(data)
            }
            "action_login" -> if (status == 200 || status == 201) {
                // Only 200 and 201 count as a successful login, a narrower test than the 2xx range
                // used for the team check.
                TermiusApplication.setLocked(false)
                Analytics.getInstance()
                    .logLogin(viewModel.token, data)
                EventBus.getInstance().post(ResetHeaderEvent())
                // The progress and two-factor dialogs stay open here; the listeners in
                // initCredentialStorage close them.
                initCredentialStorage(data)
            } else {
                // The two-factor helper leaves its busy state first, so a new code can be entered
                // if handleLoginError asks for one.
                twoFactorHelper!!.setInProgress(false)
                handleLoginError(status, data.getString("bundle_error_body") ?: "")
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
            "action_reset_password" -> {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                // Only 201 confirms the reset; any other status closes the progress dialog without
                // a message.
                if (status == 201) {
                    showToast(R.string.toast_password_reset_instructions)
                }
            }
        }
    }

    /**
     * Handles the team login screen started by handleTeamMembership and the Google sign-in screen
     * started from setupViews.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Team login screen
            31 -> when (resultCode) {
                -32 -> {
                    // Result code -32 opens the password-change flow and still continues
                    // authentication.
                    ChangePasswordHelper.start(context)
                    authenticateWithPush()
                }
                Activity.RESULT_OK -> authenticateWithPush()
                else -> {
                    // Any other result, including a cancelled team screen, abandons the login and
                    // clears the busy state.
                    twoFactorHelper!!.setInProgress(false)
                    if (progressDialog.isShowing)
                        progressDialog.dismiss()
                }
            }
            // Google sign-in screen
            555 -> {
                // A failed or cancelled sign-in arrives as a failed task, which
                // validateGoogleResponse handles.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                validateGoogleResponse(task)
            }
        }
    }

    /**
     * Sets up the two-factor helper and the Google and Firebase clients before the view is built,
     * since setupViews reads googleSignInClient.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE: keeps the credentials out of screenshots and recents
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Created once per fragment and kept until onDestroy.
        twoFactorHelper =
            TwoFactorHelper(activity)

        // Requests the account email and an ID token for the configured web client id;
        // validateGoogleResponse needs that token to build the Firebase credential.
        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        activity?.let {
            googleSignInClient = GoogleSignIn.getClient(it, gso)

            firebaseAuth = FirebaseAuth.getInstance()
            // Unless a Google login is already under way, both the Firebase and Google sessions
            // are signed out, so the next sign-in starts with no account selected.
            if (!viewModel.isLoginWithGoogle) {
                firebaseAuth.signOut()
                googleSignInClient.signOut()
            }
        }
    }

    override fun onDestroy() {
        activity?.window?.clearFlags(8192)
        // Closes a two-factor dialog that is still showing, so it is not left over a destroyed
        // screen.
        if (twoFactorHelper!!.isShowing())
            twoFactorHelper!!.dismiss()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows an editable email prompt, prefilled from the login field, whose OK button starts a
     * password reset.
     */
    private fun showResetPasswordDialog(email: String?) {
        val builder = AlertDialog.Builder(activity)
        val linearLayout =
            View.inflate(activity, R.layout.edit_text_dialog, null) as LinearLayout
        val editText = linearLayout.findViewById<View>(R.id.editTextDialog) as MaterialEditText
        editText.setText(email)
        editText.setHint(R.string.email_hint)
        val dialog = builder.setTitle(R.string.reset_password_dialog_title)
            .setMessage(R.string.reset_password_dialog_message)
            .setView(linearLayout)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.show()

        // The OK listener is replaced after show(), once the button exists. The builder's own
        // handler would close the dialog even for invalid input; this one dismisses only after
        // validation passes.
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (validateField(editText)) {
                    // The email is trimmed before sending, so surrounding spaces never reach the
                    // service.
                    showProgressAndProceed(editText.text.toString().trim())
                    dialog.dismiss()
                }
            }
        })
    }

    /**
     * Turns a Google sign-in result into a Firebase login and, on success, into the
     * encryption-password prompt.
     */
    private fun validateGoogleResponse(
        googleResponse: Task<GoogleSignInAccount>
    ) {
        activity?.let { fragmentActivity ->
            googleResponse.let { authTask ->
                try {
                    // getResult throws ApiException when Google sign-in failed, which skips to the
                    // catch and only closes the progress dialog.
                    val googleAccount = authTask.getResult(ApiException::class.java)
                    googleAccount?.let {
                        // The Google ID token becomes a Firebase credential; the completion
                        // listener is tied to the activity, so it is dropped once that activity
                        // stops.
                        firebaseAuth.signInWithCredential(GoogleAuthProvider.getCredential(it.idToken, null))
                            .addOnCompleteListener(fragmentActivity, object : OnCompleteListener<AuthResult> {
                                override fun onComplete(result: Task<AuthResult>) {
                                    if (result.isSuccessful) {
                                        // On success the email comes from the Firebase user, not
                                        // the Google account; a missing email leaves the form
                                        // unchanged.
                                        firebaseAuth.currentUser?.email?.let { email ->
                                            promptEncryptionPassword(email)
                                        }
                                    } else {
                                        result.exception?.localizedMessage?.let { message ->
                                            showError(message)
                                        }
                                    }
                                    // Runs after both outcomes, so the dialog shown by the Google
                                    // button closes once Firebase answers.
                                    progressDialog.dismiss()
                                }
                            })
                    }
                } catch (e: ApiException) {
                    progressDialog.dismiss()
                }
            }
        }
    }

    //region FORM VALIDATION
    private fun initFieldValidators() {

        // Only the forgot-password button is set up here; login field validation happens in
        // isLoginFormValid.
        requireView().findViewById<Button>(ViewIds.buttonForgotPassword).visibility = View.VISIBLE

        requireView().findViewById<Button>(ViewIds.buttonForgotPassword)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The current login text, possibly empty, prefills the reset dialog.
                    val emailInput: String =
                        requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin).text.toString()
                    showResetPasswordDialog(emailInput)
                }
            })
    }

    /**
     * Used only by the reset dialog; an empty address also fails and shows the format error rather
     * than a separate empty-field message.
     */
    private fun validateField(emailEditText: MaterialEditText): Boolean {
        return validateEmailFormat(emailEditText)
    }

    private fun validateEmailFormat(emailEditText: MaterialEditText): Boolean {
        return FieldValidator(emailEditText).validate(
            R.string.error_incorrect_format,
            NonEmptyEmailPredicate.instance
        )
    }
    //endregion

    //region ===================== Credential storage =====================
    private fun initCredentialStorage(data: Bundle) {
        // Passes the login reply to handleSyncResult with two listeners. A stored key closes the
        // dialogs and moves on to initDependencies; a status message closes them and shows the
        // message in an error alert.
        handleSyncResult(
            object : KeyStoreCallbacks.KeyStoredListener {
                override fun onKeyStored() {
                    twoFactorHelper!!.setInProgress(false)
                    twoFactorHelper!!.dismiss()
                    if (progressDialog.isShowing)
                        progressDialog.dismiss()
                    initDependencies()
                }
            }, object : EncryptionHelper.StatusListener {
                override fun onStatus(message: String) {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    twoFactorHelper!!.setInProgress(false)
                    twoFactorHelper!!.dismiss()
                    AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setTitle("Error")
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }, data
        )
    }
    //endregion

    //region ===================== Handle errors =====================
    private fun handleLoginError(status: Int, errorBody: String) {
        // A malformed body throws JsonSyntaxException and shows the generic error message.
        try {
            // The status selects the error model: 487 parses two-factor fields, 490 a
            // minimum-version error, and anything else a general login error.
            val gson = Gson()
            when (status) {
                // Two-factor code required or rejected
                487 -> {
                    val loginErrorModel =
                        gson.fromJson(errorBody, UserLoginErrorModel::class.java)
                    // When a code is required, the helper gets a callback that stores the entered
                    // code as authyToken and calls startServiceAction again. The reply comes back
                    // through the action_login branch of handleServiceCallback.
                    if (loginErrorModel.isAuthiCodeRequired()) {
                        twoFactorHelper!!.setCallback(object :
                            TwoFactorHelper.TwoFactorCallback {
                            override fun onCodeEntered(code: String) {
                                twoFactorHelper!!.setInProgress(true)
                                viewModel.userAuthModel?.authyToken = code
                                startServiceAction()
                                viewModel.userAuthModel
                            }
                        })
                    } else if (loginErrorModel.isAuthyCode) {
                        // A rejected code shows its error inside the two-factor dialog instead of
                        // on the form.
                        twoFactorHelper!!.showError(loginErrorModel.authyError)
                    }
                    return
                }
                // Client version below the supported minimum
                490 -> {
                    val minimalVersionErrorModel =
                        gson.fromJson(errorBody, MinimalVersionErrorModel::class.java)
                    // The version error is shown both as a message and on the password field; the
                    // two-factor dialog is closed if it was open.
                    showError(minimalVersionErrorModel.toString())
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                        .setHideUnderline(false)
                    requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                        .setError(minimalVersionErrorModel.toString())
                    if (!twoFactorHelper!!.isShowing()) {
                        return
                    }
                    twoFactorHelper!!.dismiss()
                    return
                }
                else -> {
                    // Typed nullable because Gson returns null for an empty body; that case falls
                    // to the generic message below.
                    val loginErrorModel2: UserLoginErrorModel? =
                        gson.fromJson(errorBody, UserLoginErrorModel::class.java)
                    if (loginErrorModel2 != null) {
                        // A blocked account gets a dialog whose OK button uses the shared
                        // DismissClickListener.
                        if (loginErrorModel2.isAuthBlocked) {
                            val builder = AlertDialog.Builder(activity)
                            AlertDialogBuilderHelper(builder)
                                .prepare()
                                .setPositiveButton(R.string.ok, DismissClickListener.instance)
                                .show()
                        } else if (!TextUtils.isEmpty(loginErrorModel2.getDetail())) {
                            // A server detail message, when present, is shown as it is and set as
                            // the password field error; otherwise the generic wrong-credentials
                            // text is used.
                            showError(loginErrorModel2.getDetail())
                            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                                .setHideUnderline(false)
                            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                                .setError(loginErrorModel2.getDetail())
                        } else {
                            showErrorResource(R.string.error_wrong_login_password)
                            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                                .setHideUnderline(false)
                            requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                                .setError(getString(R.string.error_wrong_login_password))
                        }
                    } else {
                        showError("Unexpected error. Please try again later.")
                        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                            .setHideUnderline(false)
                        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword)
                            .setError("Unexpected error. Please try again later.")
                    }
                    return
                }
            }
        } catch (ignored: JsonSyntaxException) {
            showError("Unexpected error. Please try again later.")
            return
        }
    }
    //endregion

    //region ===================== Follow up =====================
    private fun initDependencies() {
        SessionManager.getInstance().disconnectAllSessions()
        App.getInstance().startFullSync()
        activity?.apply {
            // The host activity finishes with result code 1, and only while the fragment is still
            // attached.
            setResult(1)
            finish()
        }
    }

    /**
     * Turns the login form into an encryption-password form for an email already confirmed by
     * Google. The email field is locked to that address, the button reads Done and Google sign-in
     * is hidden, so the next press runs performLogin with this email.
     */
    private fun promptEncryptionPassword(email: String) {
        (activity as? AppCompatActivity)?.apply {
            supportActionBar?.title = getString(R.string.enter_encryption_password_title)
        }

        requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin).isEnabled = false
        requireView().findViewById<MaterialEditText>(ViewIds.editTextLogin).setText(email)
        requireView().findViewById<MaterialButton>(ViewIds.login_button).text = getText(R.string.done)
        requireView().findViewById<MaterialButton>(ViewIds.google_sign_in_button).visibility = View.GONE
        requireView().findViewById<MaterialEditText>(ViewIds.editTextPassword).requestFocus()
    }

    /**
     * The service replies through the action_reset_password branch of handleServiceCallback, which
     * closes this progress dialog.
     */
    private fun showProgressAndProceed(email: String?) {
        if (!progressDialog.isShowing) {
            progressDialog.show(context)
        }
        startServiceAction(SyncServiceHelper.ACTION_RESET_PASSWORD, email)
    }

    private fun handleTeamMembership(data: Bundle) {
        val isTeamMember = data.getBoolean("bundle_is_team_member", false)
        val unsyncedDataCount = data.getInt("bundle_unsynced_data_count", 0)
        // Push authentication goes ahead unless the user is a team member with unsynced data. For
        // example, a member with 3 unsynced items opens TeamLoginActivity under request code 31,
        // while a member with 0, or a non-member, is pushed at once.
        if (!isTeamMember || unsyncedDataCount <= 0) {
            authenticateWithPush()
        } else {
            startActivityForResult(
                Intent(context, TeamLoginActivity::class.java),
                31
            )
        }
    }

    companion object {

        /**
         * A null email leaves the arguments bundle empty, so setupViews keeps the
         * already-have-an-account banner hidden and the field blank.
         */
        fun createInstance(alreadyEnteredEmail: String? = null): LoginFragment {
            return LoginFragment().apply {
                arguments = Bundle().apply {
                    if (alreadyEnteredEmail != null) {
                        putBoolean("is_already_have_account", true)
                        putString("already_entered_email", alreadyEnteredEmail)
                    }
                }
            }
        }
    }
    //endregion
}
