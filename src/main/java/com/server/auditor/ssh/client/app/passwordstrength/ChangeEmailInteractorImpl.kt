/*
 * Drives an email change for a view callback. onConfirm hashes the password and records a pending
 * ChangeEmailModel, and onSelected adds a two-factor token to it; every update is also forwarded
 * to App. onResult reads the response bundle. On success it writes the pending email as the stored
 * API key's username and refreshes the view. On failure it maps request codes 487 and 400 to view
 * callbacks. Work runs in a main-dispatcher scope with blocking steps on the IO dispatcher, and
 * pendingModel is the state shared between these calls.
 */
package com.server.auditor.ssh.client.app.passwordstrength

import android.os.Bundle
import com.google.gson.Gson
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeEmailErrorModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeEmailInteractorImpl(
        private val storage: SecureStorage,
        private val view: HostCallback.SessionCallback): HostCallback {

    private val gson = Gson()

    /**
     * Starts with an empty email and hash, so an onResult before any onConfirm reports an empty
     * email.
     */
    private var pendingModel = ChangeEmailModel("", "")

    private val job = SupervisorJob()
    /**
     * The SupervisorJob keeps one failed launch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Each change goes through here, so App always receives the same model this class keeps.
     */
    private fun updatePendingModel(model: ChangeEmailModel) {
        pendingModel = model
        App.getInstance().onEmailChangeRequested(model)
    }

    /**
     * The stored bytes are decoded as UTF-8 and the text is passed to onRename.
     */
    override fun onClose() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The storage read runs on the IO dispatcher; onRename then runs back on the
                // main thread.
                String(storage.read("6170695F757365726E616D65", ByteArray(0)), Charsets.UTF_8)
            }.let { username ->
                view.onRename(username)
            }
        }
    }

    override fun onResult(requestCode: Int,  bundle: Bundle) {
        scope.launch {
            val isSuccessful = bundle.getBoolean("is_successful")
            if (!isSuccessful) {
                // Gson returns null for the empty default, so a missing error body gives
                // errorModel null and the "response is empty" or generic message.
                val errorModel = gson
                        .fromJson(
                                bundle.getString("bundle_error_body", ""),
                                ChangeEmailErrorModel::class.java
                        )
                // Code 487 is the two-factor branch.
                if (requestCode == 487) {
                    if (errorModel != null) {
                        val pendingUser = bundle.getParcelable<ChangeEmailModel>("bundle_user_object")
                        // Order matters here. A required code with a user object in the bundle
                        // opens the code prompt. Otherwise an Authy error is shown through
                        // onDelete, and anything else falls back to the generic message.
                        when {
                            errorModel.isAuthiCodeRequired() && pendingUser != null -> view.onOpen()
                            errorModel.isAuthyCode() -> view.onDelete(errorModel.getAuthyError())
                            else -> view.onSave(pendingModel.getEmail(), "Unknown 2fa code error. Please contact the support team.", "")
                        }
                    } else {
                        view.onSave(pendingModel.getEmail(), "Unknown 2fa error, response is empty. Please contact the support team.", "")
                    }
                } else if (requestCode == 400) {
                    if (errorModel != null) {
                        view.onSave(pendingModel.getEmail(), errorModel.emailErrorMessage, errorModel.passwordErrorMessage)
                    } else {
                        view.onSave(pendingModel.getEmail(), "Unknown error. Please contact the support team.", "")
                    }
                }
            } else {
                // store the new email as the username of the saved API key
                withContext(Dispatchers.IO) {
                    // With no stored API key nothing is written, but onRefresh still runs.
                    AppPreferences2.getInstance().getApiKey()?.let {
                        it.username = pendingModel.getEmail()
                        AppPreferences2.getInstance().setApiKey(it)
                    }
                }
                view.onRefresh()
            }
        }
    }

    override fun onSelected(token: String) {
        // Mutates the current pending model in place, then re-sends it so App sees the token.
        pendingModel.setAuthyToken(token)
        updatePendingModel(pendingModel)
    }

    override fun onConfirm(email: String, password: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                // Only the hash goes into the model; the plain password is never stored in it.
                val hashPassword = HexUtils.hash(password)
                updatePendingModel(ChangeEmailModel(email, hashPassword))
            }
        }
    }
}
