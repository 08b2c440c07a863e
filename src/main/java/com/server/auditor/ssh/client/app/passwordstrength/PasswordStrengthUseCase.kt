/*
 * Rates a password locally with zxcvbn and checks it against the Have I Been Pwned range API,
 * pushing every result to a View2. Measurement runs on Dispatchers.Default and breach lookups on a
 * private single-thread dispatcher, while all view calls are made from a main-dispatcher scope.
 * measurePasswordStrength caches the last Strength, and checkHaveIBeenPwned later zeroes and
 * re-shows it on a breach, so measuring first lets the breached score appear. Each entry point
 * cancels its own previous job so only the newest request updates the view, and cancel stops both
 * jobs and closes the dispatcher.
 */
package com.server.auditor.ssh.client.app.passwordstrength

import com.nulabinc.zxcvbn.Strength
import com.nulabinc.zxcvbn.Zxcvbn
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.analytics.AvoTracker
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PasswordStrengthUseCase constructor(private val view: View2) {
    /**
     * Kept so that a new call can cancel the older run; measurePasswordStrength also cancels and
     * clears breachJob.
     */
    private var measureJob: Job? = null
    private var breachJob: Job? = null
    /**
     * Last successful zxcvbn result; checkHaveIBeenPwned reads and mutates it.
     */
    private var strength: Strength? = null
    /**
     * A supervisor job, so one failed child coroutine does not cancel the scope or its other
     * children.
     */
    private val supervisor: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(supervisor + Dispatchers.Main)
    /**
     * Breach requests run on this one thread one at a time; cancel closes it.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Returns null instead of throwing when zxcvbn fails on the input.
     */
    private suspend fun measure(password: String): Strength? = withContext(Dispatchers.Default) {
        return@withContext try {
            Zxcvbn().measure(password)
        } catch (e: NumberFormatException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    fun cancel() {
        breachJob?.cancel()
        measureJob?.cancel()
        // Shuts down the executor that requestHaveIBeenPwned runs its blocking request on.
        dispatcher.close()
    }

    fun checkHaveIBeenPwned(password: String) {
        breachJob?.cancel()
        breachJob = scope.launch {
            view.showWarning("")
            view.showSuggestions(emptyList())
            view.clearWarning()
            view.hideMeasureProgress()
            view.showMeasureProgress()

            // Suspends the main-thread coroutine while the blocking HTTP call runs on the
            // single-thread dispatcher.
            val status = requestHaveIBeenPwned(password)

            // -1 covers an empty password, an unsuccessful response and any thrown error.
            if (status == -1) {
                view.showBreachError()
                view.showBreachProgress()
            } else {
                view.showBreachProgress()
                view.hideBreachProgress()
                view.hideMeasureProgress()

                if (status > 0) {
                    view.showWarning(TermiusApplication.getAppContext().getString(R.string.password_was_breached_message))
                    strength?.let {
                        // Mutates the cached Strength in place so the meter shows the lowest
                        // level. This is skipped when no measurement has succeeded yet.
                        it.score = 0
                        view.showStrength(it)
                    }
                    view.showWeakPassword()
                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.YES)
                } else {
                    view.showSuggestions(listOf(TermiusApplication.getAppContext().getString(R.string.password_is_not_pwned_message)))
                    view.showPasswordOk()
                    Analytics.getInstance().trackPasswordLeakedStatus(AvoTracker.LeakedStatus.NO)
                }
            }
        }
    }

    // Returns 1 if the hash was found in the response, 0 if not, -1 for an empty password or on failure.
    // Only the first five characters of the hash are sent.
    private suspend fun requestHaveIBeenPwned(password: String): Int = withContext(dispatcher) {
        try {
            if (password.isNotEmpty()) {
                val haveIBeenPwnedRestInterface = RetrofitHelper
                    .getHaveIBeenPwnedRestInterface()
                // The digest is hex-encoded, so a 20-byte SHA-1 gives 40 characters, split into a
                // 5-character prefix and a 35-character suffix.
                val digest = MessageDigest.getInstance("SHA1")
                val hash = digest
                    .digest(password.toByteArray())
                    .let { bytes -> HexUtils.bytesToHex(bytes) }
                val partialHash = hash.substring(0, 5)
                val response = haveIBeenPwnedRestInterface
                    .requestHashes(partialHash)
                    .execute()
                // An unsuccessful response counts as an error (-1); a null body counts as not
                // found (0).
                if (response.isSuccessful) {
                    val breachHash = hash.substring(5)
                    val responseBody = response.body()

                    // A plain substring search over the whole body: any occurrence of the suffix
                    // counts as found, and nothing else in the body is parsed.
                    if (responseBody != null && responseBody.indexOf(breachHash) != -1) {
                        return@withContext 1
                    }
                } else {
                    return@withContext -1
                }

                return@withContext 0
            } else {
                return@withContext -1
            }
        } catch (throwable: Throwable) {
            return@withContext -1
        }
    }

    fun measurePasswordStrength(password: String) {
        // Starting a new measurement abandons any breach check still running for an earlier
        // password.
        breachJob?.cancel()
        breachJob = null
        measureJob?.cancel()
        measureJob = scope.launch {
            view.showMeasureProgress()
            val measuredStrength = withContext(Dispatchers.Default) {
                measure(password)
            }
            if (measuredStrength != null) {
                strength = measuredStrength
                val score = measuredStrength.score
                view.showStrength(measuredStrength)

                // zxcvbn scores run from 0 to 4, so only 3 and 4 count as strong. For example, a
                // score of 2 shows weak and hides the progress indicator.
                if (score >= 3) {
                    view.showPasswordOk()
                    view.showStrongPassword()
                } else {
                    view.showWeakPassword()
                    view.hideMeasureProgress()
                }

                // For an empty password, the feedback is cleared instead of showing zxcvbn's text.
                if (password.isNotEmpty()) {
                    // Feedback is always requested in English, whatever the device locale.
                    view.showWarning(measuredStrength.feedback.getWarning(Locale.ENGLISH))
                    view.showSuggestions(measuredStrength.feedback.getSuggestions(Locale.ENGLISH))
                } else {
                    view.showWarning("")
                    view.showSuggestions(emptyList())
                }

                if (measuredStrength == null) {
                    view.showWeakPassword()
                    view.hideMeasureProgress()
                }
            } else {
                // A failed measurement is shown as a weak password.
                view.showWeakPassword()
                view.hideMeasureProgress()
            }
        }
    }

    companion object;

    /**
     * The use case drives these callbacks, always from coroutines launched on the main-dispatcher
     * scope.
     */
    interface View2 {
        fun showStrength(strength: Strength)
        fun hideBreachProgress()
        fun showPasswordOk()
        fun hideMeasureProgress()
        fun showWarning(warning: String)
        fun showSuggestions(suggestions: List<String?>)
        fun clearWarning()
        fun showBreachProgress()
        fun showBreachError()
        fun showWeakPassword()
        fun showStrongPassword()
        fun showMeasureProgress()
    }
}
