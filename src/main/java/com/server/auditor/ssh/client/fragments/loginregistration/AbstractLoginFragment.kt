/*
 * Base fragment for the login and registration screens. It inflates the shared user layout, wires
 * the login and password fields, and turns typed input into a UserAuthModel held in the
 * activity-scoped LoginViewModel. Subclasses supply performLogin and handleServiceCallback.
 * startServiceAction sends a request through SyncServiceHelper with this fragment as receiver, and
 * the answer comes back through onServiceCallback, which routes it by its "bundle_action" string.
 * handleSyncResult then builds the account keys through EncryptionHelper, and view lookups need
 * the view that exists from onViewCreated onward.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.rengwuxian.materialedittext.MaterialEditText
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks.KeyStoredListener
import com.server.auditor.ssh.client.crypto.StatusCallbacks.StatusListener
import com.server.auditor.ssh.client.notifications.PushTokenManager
import com.server.auditor.ssh.client.notifications.PushTokenManagerFactory
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper
import com.server.auditor.ssh.client.widget.validation.FieldValidator

abstract class AbstractLoginFragment : Fragment(), SyncCallbackResultReceiver {

    protected lateinit var progressDialog: ProgressDialogHelper
    /**
     * Taken from the activity's ViewModelProvider, so it is the same instance LoginActivity fills
     * from its intent, and it keeps its values when one fragment replaces another.
     */
    protected lateinit var viewModel: LoginViewModel
    private lateinit var pushTokenManager: PushTokenManager
    protected lateinit var syncServiceHelper: SyncServiceHelper

    protected lateinit var loginField: FieldValidator
    protected lateinit var passwordField: FieldValidator
    /**
     * Null until saveCredential sets it.
     */
    protected var credential: Credential? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // When activity is null the lateinit stays unset, and any later read of viewModel
            // throws UninitializedPropertyAccessException.
            viewModel = ViewModelProvider(it).get(LoginViewModel::class.java)
        }
        // Reads resources and context, so it needs the fragment to be attached. All later use of
        // progressDialog, pushTokenManager and syncServiceHelper depends on this call.
        initDependencies()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.user_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because setupViews looks up widgets through
        // requireView.
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // Asks for a token refresh on every resume, before the user can start a login that reads
        // pushTokenManager.token.
        pushTokenManager.refreshToken(activity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for RC_READ (2) are handled, and a null data Intent is ignored.
        if (requestCode == RC_READ) {
            if (data != null) {
                (if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the credential carried under Credential.EXTRA_KEY fills the two
                    // fields through applyCredential.
                    data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)?.let {
                        applyCredential(it)
                    } ?: IllegalStateException("Credential Read: is null")
                } else {
                    IllegalStateException("Credential Read: NOT OK")
                })
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        view?.let {
            // Casts to FrameLayout.LayoutParams, so the parent of passwordAndLoginViews must be a
            // FrameLayout. The params are assigned back so the view lays out again with the zero
            // top margin.
            val layoutParams = it.findViewById<LinearLayout>(R.id.passwordAndLoginViews).layoutParams as FrameLayout.LayoutParams
            layoutParams.topMargin = 0
            it.findViewById<LinearLayout>(R.id.passwordAndLoginViews).layoutParams = layoutParams
        }
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses only when the dialog is showing, so a dialog that was never shown is left
        // alone.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss()
        }
    }

    override fun onServiceCallback(resultCode: Int, resultData: Bundle?) {
        // A callback whose bundle is null or has no "bundle_action" string is dropped, so
        // handleServiceCallback always gets a non-null bundle.
        resultData?.getString("bundle_action")?.let { action ->
            handleServiceCallback(action, resultCode, resultData)
        }
    }

    /**
     * Called with the "bundle_action" string for each service answer that carries one.
     */
    protected abstract fun handleServiceCallback(action: String, resultCode: Int, resultData: Bundle)

    protected abstract fun performLogin()

    protected fun showError(error: String?) {
        // Every error is shown on the login field, with its underline made visible so the message
        // appears.
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).setHideUnderline(false)
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).error = error
    }

    protected fun showErrorResource(stringResource: Int) {
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).setHideUnderline(false)
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).error = getString(stringResource)
    }

    protected fun showToast(stringResource: Int) {
        Toast.makeText(activity, stringResource, Toast.LENGTH_LONG).show()
    }

    protected fun authenticate() {
        // Both authenticate variants must set viewModel.userAuthModel before startServiceAction,
        // because that method reads it and sends nothing when it is null. This variant asks for
        // the team-membership check. authenticateWithPush sends the push token first and then logs
        // in.
        val credentials = UserAuthModel(viewModel.token, viewModel.password)
        credentials.pushToken = pushTokenManager.token
        viewModel.userAuthModel = credentials
        startServiceAction(SyncServiceHelper.ACTION_CHECK_TEAM_MEMBERSHIP)
    }

    protected fun authenticateWithPush() {
        val credentials = UserAuthModel(viewModel.token, viewModel.password)
        credentials.pushToken = pushTokenManager.token
        viewModel.userAuthModel =  credentials
        pushTokenManager.sendToken(activity)
        startServiceAction(SyncServiceHelper.ACTION_LOGIN)
    }

    /**
     * Sends the request of the action to the server; the answer comes back through
     * onServiceCallback. Login and the team-membership check send viewModel.userAuthModel, the
     * password reset sends the email.
     */
    protected fun startServiceAction(action: String = SyncServiceHelper.ACTION_LOGIN, email: String? = null) {
        // Any action other than reset or team-membership check is treated as a login.
        when (action) {
            SyncServiceHelper.ACTION_RESET_PASSWORD -> syncServiceHelper.resetPassword(email, this)
            SyncServiceHelper.ACTION_CHECK_TEAM_MEMBERSHIP ->
                viewModel.userAuthModel?.let { syncServiceHelper.checkTeamMembership(it, this) }
            else -> viewModel.userAuthModel?.let { syncServiceHelper.login(it, this) }
        }
    }

    /**
     * Smart Lock for Passwords is not part of this build, so the credential is only kept for this
     * screen.
     */
    protected fun saveCredential(credential: Credential) {
        this.credential = credential
    }

    protected fun storeInputCredentials() {
        // The login field goes into viewModel.token and the password field's text into
        // viewModel.email. viewModel.password becomes HexUtils.hash of that text, and authenticate
        // and authenticateWithPush later put it into the UserAuthModel.
        viewModel.token = requireView().findViewById<MaterialEditText>(R.id.editTextLogin).editableText.toString()
        viewModel.email = requireView().findViewById<MaterialEditText>(R.id.editTextPassword).editableText.toString()
        viewModel.password = HexUtils.hash(viewModel.email)
    }

    protected open fun setupViews() {
        // Subclasses that override setupViews should call super, or the validators and the
        // keyboard listener are never set.
        initFieldValidators()
        setupPasswordListener()
    }

    protected fun applyCredential(credential: Credential) {
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).setText(credential.id)
        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).setText(credential.password)
        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).requestFocus()
        // Places the cursor at the end of the password. For example, an 8-character password gives
        // selection 8, and null text gives 0.
        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).setSelection(
                requireView().findViewById<MaterialEditText>(R.id.editTextPassword).text?.length ?: 0
        )
    }

    private fun setupPasswordListener() {
        requireView().findViewById<MaterialEditText>(R.id.editTextPassword).setOnEditorActionListener { textView, actionId, keyEvent ->
            if (keyEvent != null && keyEvent.action != KeyEvent.ACTION_DOWN) {
                return@setOnEditorActionListener false
            }
            // Any actionId that shares a bit with IME_ACTION_DONE (6) passes, such as 6, 2 or 5.
            // IME_ACTION_NONE (1) gives 0 and is rejected. IME_NULL, sent for the Enter key, is
            // accepted by the second test.
            if ((actionId and EditorInfo.IME_ACTION_DONE) == 0 && actionId != EditorInfo.IME_NULL) {
                return@setOnEditorActionListener false
            }
            // Login starts only while the button is enabled. Returning true consumes the action.
            if (requireView().findViewById<MaterialButton>(R.id.login_button).isEnabled) {
                textView.clearFocus()
                performLogin()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    private fun initDependencies() {
        progressDialog = ProgressDialogHelper(resources.getString(R.string.progressdialog_login))
        pushTokenManager = PushTokenManagerFactory.create(context)
        syncServiceHelper = App.getAppComponent().getSyncServiceHelper()
    }

    private fun initFieldValidators() {
        requireView().findViewById<MaterialEditText>(R.id.editTextLogin).requestFocus()
        loginField = FieldValidator(requireView().findViewById<MaterialEditText>(R.id.editTextLogin))
        passwordField = FieldValidator(requireView().findViewById<MaterialEditText>(R.id.editTextPassword))
    }

    protected fun handleSyncResult(keyStoredListener: KeyStoredListener?, statusListener: StatusListener?, resultData: Bundle?) {
        // Wraps the crypto StatusListener as an EncryptionHelper.StatusListener that forwards each
        // message to it. A null listener stays null.
        handleSyncResult(keyStoredListener, statusListener?.let { listener ->
            EncryptionHelper.StatusListener { message -> listener.onStatus(message) }
        }, resultData)
    }

    /**
     * Sets up the account's keys from the key the login answered with and the typed password;
     * the listeners hear when the keys are stored or why that failed.
     */
    protected fun handleSyncResult(keyStoredListener: KeyStoredListener?, statusListener: EncryptionHelper.StatusListener?, resultData: Bundle?) {
        // Uses the key from the result bundle, parsed from JSON, when one is present, and
        // otherwise the key stored in AppPreferences2. If neither exists, the wrong login/password
        // message is reported and no keys are made.
        val apiKey = resultData?.getString(SyncServiceHelper.BUNDLE_API_KEY)
            ?.let { Gson().fromJson(it, ApiKey::class.java) }
            ?: AppPreferences2.getInstance().getApiKey()
        if (apiKey == null) {
            statusListener?.onStatus(getString(R.string.error_wrong_login_password))
            return
        }
        // A null email becomes "", and null listeners are replaced by empty ones, so
        // generateEncryption always gets non-null arguments.
        EncryptionHelper().generateEncryption(
            apiKey,
            viewModel.email ?: "",
            keyStoredListener ?: KeyStoredListener { },
            statusListener ?: EncryptionHelper.StatusListener { }
        )
    }

    companion object {
        private const val RC_READ = 2
    }
}
