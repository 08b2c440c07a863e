/*
 * Drives the countdown shown while a new verification code can't yet be requested. trySendCode
 * asks the repository for a code and turns its answer into an epoch-second deadline. The two timer
 * coroutines then poll the clock every half second, push the seconds left to the view, and clear
 * the deadline once it passes. Both timers share timerJob, so starting one cancels the other.
 * handleTimerAction reads the same deadline to choose what the view shows.
 */
package com.server.auditor.ssh.client.app.passwordstrength

import com.server.auditor.ssh.client.app.repository.NewCryptoCodeRepo
import com.server.auditor.ssh.client.utils.DateFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CryptoCodeUseCase(
    private val view: CodeView,
    private val codeInteractor: NewCryptoCodeRepo
) {

    private var timerJob: Job? = null
    /**
     * Despite its name, this holds an absolute deadline in epoch seconds, not a count; 0 means no
     * deadline is pending, which trySendCode and handleTimerAction test for.
     */
    private var remainingSeconds: Long = 0L
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)


    /**
     * With the deadline at 1030 and the clock at 1000, the view first gets 30. Re-reading the
     * clock every 500 ms keeps the shown value at most half a second behind.
     */
    private fun startInfoTimer() {
        timerJob?.cancel()

        timerJob = scope.launch {
            view.showLoading()
            var currentTime = System.currentTimeMillis() / 1000

            while (isActive && remainingSeconds > currentTime) {
                view.showRemainingTime((remainingSeconds - currentTime).toInt())
                delay(500L)
                currentTime = System.currentTimeMillis() / 1000
            }

            // Reached once the deadline has passed; a cancel while waiting in delay ends the
            // coroutine before these lines, so the deadline survives a stopTimer.
            remainingSeconds = 0L
            view.showTimerFinished()
        }
    }

    /**
     * Same countdown as startInfoTimer, reported through the invalid-code callbacks;
     * handleTimerAction starts it when a code is asked for before the deadline.
     */
    private fun startInvalidTimer() {
        timerJob?.cancel()

        timerJob = scope.launch {
            var currentTime = System.currentTimeMillis() / 1000
            view.showLoading()
            while (isActive && remainingSeconds > currentTime) {
                view.showInvalidRemainingTime((remainingSeconds - currentTime).toInt())
                delay(500L)
                currentTime = System.currentTimeMillis() / 1000
            }

            remainingSeconds = 0L
            view.showInvalidFinished()
        }
    }

    fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    /**
     * Code 0 with no deadline tells the view to request a code; before the deadline it starts the
     * invalid countdown; after an uncleared deadline it does nothing. Code 1 drops the deadline.
     * Other codes are ignored, and the result is true in every case.
     */
    fun handleTimerAction(code: Int): Boolean {
        when(code) {
            0 -> {
                val currentTime = System.currentTimeMillis() / 1000
                when {
                    remainingSeconds == 0L -> view.showCodeRequested()
                    remainingSeconds > currentTime -> startInvalidTimer()
                }
            }
            1 -> {
                remainingSeconds = 0L
                view.showResendAvailable()
            }
        }
        return true
    }

    fun start() {
        view.showError()
        view.showSent()
        trySendCode()
    }

    private fun trySendCode() {
        if (remainingSeconds == 0L) {
            scope.launch {
                when (val result = codeInteractor.requestCode()) {
                    is NewCryptoCodeRepo.VerificationCodeResult.Success -> {
                        // For example, if the server's now is 100000 ms and the local clock reads
                        // 99000 ms, a server retry time of 160000 ms becomes 159000 ms locally and
                        // is stored as 159.
                        val serverTime = DateFormatter.toMillis(result.data.now)
                        // Shift the server's expiry time onto the local clock
                        val localExpiry = DateFormatter.toMillis(result.data.nextRetryAvailableAt) - (serverTime - System.currentTimeMillis())
                        remainingSeconds = localExpiry / 1000
                        startInfoTimer()
                    }

                    is NewCryptoCodeRepo.VerificationCodeResult.RateLimited -> {
                        result.message
                        // All digits in the message are joined, so "wait 45 s" gives 45; a message
                        // with no digits gives 0, which is a deadline of now, so the timer
                        // finishes at once.
                        val seconds =
                            result.message.orEmpty().filter { it.isDigit() }.toIntOrNull() ?: 0
                        remainingSeconds = (System.currentTimeMillis() / 1000) + seconds
                        view.showRemainingTime(seconds)
                        startInfoTimer()
                    }

                    is NewCryptoCodeRepo.VerificationCodeResult.Failure -> {
                        result.error.detail
                        view.showLoading()
                    }
                }
            }
        } else {
            startInfoTimer()
        }
    }

    companion object {
    }

    interface CodeView {
        fun showLoading()
        fun showSent()
        fun showInvalidFinished()
        fun showCodeRequested()
        fun showRemainingTime(seconds: Int)
        fun showInvalidRemainingTime(seconds: Int)
        fun showResendAvailable()
        fun showTimerFinished()
        fun showError()
    }
}
