/*
 * Rates a password in two separate ways: a strength score and a breach lookup. Each updatePassword
 * call sets passwordInput, and strengthLiveData switches to a new one-shot flow that scores that
 * value, so observers see only the latest input's rating. A breach check is started separately:
 * startPasswordBreachChecking cancels any earlier job, calls requestHaveIBeenPwned on a single
 * worker thread and passes the -1/0/1 rating to the callback. onCleared cancels the pending check
 * and closes that worker's pool.
 */
package com.server.auditor.ssh.client.fragments.loginregistration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PasswordStrengthViewModel : ViewModel() {

    private val viewModelJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(viewModelJob + Dispatchers.Main)
    /**
     * One worker thread runs breach requests one at a time. This view model creates the pool and
     * closes it in onCleared.
     */
    private val singleThreadDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private val passwordInput = MutableLiveData<String>()

    var password: String = ""
    var minimumLength: Int = 109

    /**
     * Strength rating of the latest password input.
     */
    val strengthLiveData: LiveData<Strength?> = Transformations.switchMap(passwordInput) { password ->
        createStrengthFlow(password).asLiveData()
    }

    private var breachCheckJob: Job? = null

    init {
        // Seeding an empty string makes strengthLiveData emit a rating for empty input as soon as
        // it is first observed.
        passwordInput.value = ""
    }

    private fun createStrengthFlow(password: String?): Flow<Strength?> = flow {
        coroutineScope {
            emit(measurePasswordStrength(password))
        }
    }

    /**
     * Scoring runs on the Default dispatcher, so the flow collected for LiveData keeps this CPU
     * work off the main thread.
     */
    internal suspend fun measurePasswordStrength(password: String?): Strength? = withContext(Dispatchers.Default) {
        // A failed measurement yields no rating
        try {
            Zxcvbn().measure(password)
        } catch (e: NumberFormatException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    // Returns -1 when not checked or failed, 0 when not found in breaches, 1 when found
    internal suspend fun requestHaveIBeenPwned(password: String): Int {
        return withContext(singleThreadDispatcher) {
            var pwnedRating = -1
            try {
                if (password.isNotEmpty()) {
                    val haveIBeenPwnedService = RetrofitHelper.getHaveIBeenPwnedRestInterface()
                    val messageDigest = MessageDigest.getInstance("SHA1")
                    // The hex digest is 40 characters long. Only its first 5 are sent in the
                    // request, and the other 35 are looked for in the returned body.
                    val hash = HexUtils.bytesToHex(messageDigest.digest(password.toByteArray()))
                    val preparedUrl = hash.substring(0, 5)
                    val response = haveIBeenPwnedService.requestHashes(preparedUrl).execute()
                    // A successful response makes the rating 0, also with an empty body; an
                    // unsuccessful response or an exception leaves it at -1.
                    if (response.isSuccessful) {
                        pwnedRating = 0
                        val responseBody = response.body()
                        if (responseBody != null) {
                            // The rest of the hash is matched as a plain substring anywhere in the
                            // body, so any occurrence in the text gives a rating of 1.
                            val hashSearchIndex = responseBody.indexOf(hash.substring(5))
                            if (hashSearchIndex != -1) pwnedRating = 1
                        }
                    }
                }
            } catch (ignored: Throwable) {
            }
            pwnedRating
        }
    }

    fun startPasswordBreachChecking(password: String, onResult: (Int) -> Unit) {
        // Cancelling first, together with the isActive check below, keeps a result for an older
        // password from reaching onResult after a newer check starts.
        breachCheckJob?.cancel()
        breachCheckJob = coroutineScope.launch {
            if (!isActive) return@launch
            val pwnedRating = withContext(singleThreadDispatcher) {
                requestHaveIBeenPwned(password)
            }
            // This code runs on the main dispatcher, so onResult is called on the main thread, and
            // only while this job is still active.
            if (isActive) {
                onResult(pwnedRating)
            }
        }
    }

    fun updatePassword(password: String) {
        passwordInput.value = password
    }

    fun cancelBreachChecking() {
        // A request already in flight still finishes, but its result is dropped by the isActive
        // check in startPasswordBreachChecking.
        breachCheckJob?.cancel()
        breachCheckJob = null
    }

    override fun onCleared() {
        breachCheckJob?.cancel()
        singleThreadDispatcher.close()
        super.onCleared()
    }
}
