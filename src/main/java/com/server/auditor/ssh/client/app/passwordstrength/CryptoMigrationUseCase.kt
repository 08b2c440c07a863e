/*
 * Moves an account to new crypto in two flows, each run as one cancellable job on the main
 * dispatcher, with its network work on a single background thread. The entered-password flow first
 * waits through migrationInteractor, then signs in with the hashed password and maps the HTTP
 * status to the view. The new-password flow re-encrypts through EncryptionHelper using the stored
 * API key and posts the mailed code with the hashed new password. On success it stores the
 * returned API key and sets the new-crypto flag. Starting either flow cancels whichever one is
 * running.
 */
package com.server.auditor.ssh.client.app.passwordstrength

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.AppServices
import com.server.auditor.ssh.client.app.repository.RetryDelay
import com.server.auditor.ssh.client.app.repository.UsernameProvider
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest
import java.io.IOException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CryptoMigrationUseCase(
    private val view: MigrationView,
    private val migrationInteractor: RetryDelay,
    private val passwordStorage: UsernameProvider
) {


    interface MigrationView {
        fun showProgress()
        fun showMigrationStarted()
        fun showSuccess()
        fun showPasswordStatus(code: Int)
        fun showAuthorizationStatus(status: Int)
        fun showExpired()
        fun showInvalid()
    }

    /**
     * Shared by both flows; stopMigration and each start cancel it, so a replaced flow does not
     * keep running.
     */
    private var migrationJob: Job? = null
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Has one thread, so migration network calls run one at a time and off the main thread.
     */
    private val executor = Executors.newFixedThreadPool(1).asCoroutineDispatcher()


    fun stopMigration() {
        migrationJob?.cancel()
        migrationJob = null
    }

    fun startEnterPasswordMigration(password: String) {
        migrationJob?.cancel()

        migrationJob = scope.launch {
            view.showProgress()
            val username = passwordStorage.getUsername()

            // waitForRetry runs first on the same thread, so the sign-in is sent only after it
            // returns.
            val status = withContext(executor) {
                migrationInteractor.waitForRetry(username, password)
                verifyPassword(username, password)
            }

            // The view outcome comes from the server's check of the password: a refused password
            // shows status 1, any other failure status 0.
            when (status) {
                401 -> view.showAuthorizationStatus(1)
                200 -> view.showSuccess()
                else -> view.showAuthorizationStatus(0)
            }
        }
    }

    fun startNewPasswordMigration(code: String, password: String) {
        migrationJob?.cancel()

        migrationJob = scope.launch {
            view.showMigrationStarted()
            val username = passwordStorage.getUsername()

            // The server checks the mailed code; the outcome comes from its answer.
            val result = withContext(executor) {
                requestMigration(code, password)
            }

            when (result) {
                MigrationResult.Success -> view.showSuccess()
                MigrationResult.Invalid -> view.showInvalid()
                MigrationResult.Expired -> view.showExpired()
                MigrationResult.Unauthorized -> view.showPasswordStatus(1)
                MigrationResult.Failed -> view.showPasswordStatus(0)
            }
        }
    }

    /**
     * The status of the server's sign-in with the account's name and this password, sent in the form
     * sign-in sends it; 0 when the server can't be reached.
     */
    private fun verifyPassword(username: String, password: String): Int = try {
        // A missing REST interface, call or response falls through the null chain to 0, as does an
        // IOException.
        AppServices.getCryptoCodeApi().getSyncRestInterface()
            ?.login(UserAuthModel(username, HexUtils.hash(password)))?.execute()?.code() ?: 0
    } catch (ex: IOException) {
        0
    }

    private enum class MigrationResult { Success, Invalid, Expired, Unauthorized, Failed }

    /**
     * Request body for migrateToNewCrypto; the annotations fix the JSON field names, and
     * personalKeySet is null when re-encryption failed or no passphrase is stored.
     */
    data class MigrationModel(
        @SerializedName("verification_code") val verificationCode: String,
        @SerializedName("new_password") val newPassword: String,
        @SerializedName("personal_keyset") val personalKeySet: EncryptedPersonalKeySetRequest?
    )

    /**
     * Error body shape; only detail is read, to tell invalid codes from expired ones.
     */
    private data class MigrationError(val detail: String?)

    /**
     * Sends the code and the new password in the form sign-in sends it, with the private key
     * encrypted under the new password as the password change does; on success the key the server
     * issues for the new password is stored and new crypto is marked on.
     */
    private suspend fun requestMigration(code: String, password: String): MigrationResult {
        return try {
            // Without a REST interface or a stored API key, nothing is sent and the result is
            // Unauthorized.
            val rest = AppServices.getCryptoCodeApi().getSyncRestInterface() ?: return MigrationResult.Unauthorized
            val signedInKey = AppPreferences2.getInstance().getApiKey() ?: return MigrationResult.Unauthorized
            // Turns the callback-based re-encryption into a suspend call: the success callback
            // resumes with true, the failure callback with false.
            val reEncrypted = suspendCoroutine<Boolean> { done ->
                EncryptionHelper().reGenerateEncryption(signedInKey, password, { done.resume(true) }, { done.resume(false) })
            }
            // The key set is attached only when re-encryption succeeded and a passphrase exists;
            // otherwise the request still goes out without one.
            val keySet = AppPreferences2.cryptoConfig.passphrase?.takeIf { reEncrypted }
                ?.let { EncryptedPersonalKeySetRequest(it) }
            val response = rest.migrateToNewCrypto(MigrationModel(code, HexUtils.hash(password), keySet))
            val apiKey = response.body()
            // Success needs both a 2xx status and a body; a 2xx reply with no body falls through
            // to the checks below and ends as Failed.
            if (response.isSuccessful && apiKey != null) {
                AppPreferences2.getInstance().setApiKey(apiKey)
                AppPreferences2.getInstance().getPreferences().edit().putBoolean("new_crypto_enabled", true).apply()
                return MigrationResult.Success
            }
            if (response.code() == 401) {
                return MigrationResult.Unauthorized
            }
            // An error body of {"detail":"expired"} gives Expired. A missing or empty body parses
            // to null, so detail is null and the result is Failed. Malformed JSON throws and is
            // caught below as Failed.
            val detail = Gson().fromJson(response.errorBody()?.string() ?: "", MigrationError::class.java)?.detail
            when (detail) {
                "invalid" -> MigrationResult.Invalid
                "expired" -> MigrationResult.Expired
                else -> MigrationResult.Failed
            }
        } catch (ex: Exception) {
            MigrationResult.Failed
        }
    }
}
