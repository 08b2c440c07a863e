package com.server.auditor.ssh.client.app.passwordstrength

import com.server.auditor.ssh.client.app.repository.RetryDelay
import com.server.auditor.ssh.client.app.repository.UsernameProvider
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

    private var migrationJob: Job? = null
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * A single thread runs the blocking waitForRetry calls one at a time and keeps them off the
     * main thread.
     */
    private val executor = Executors.newFixedThreadPool(1).asCoroutineDispatcher()


    fun stopMigration() {
        migrationJob?.cancel()
        migrationJob = null
    }

    fun startEnterPasswordMigration(password: String) {
        // Cancelling the earlier run stops its view updates. withContext throws on return if its
        // job was cancelled, so the when below is skipped.
        migrationJob?.cancel()

        migrationJob = scope.launch {
            view.showProgress()
            val username = passwordStorage.getUsername()

            withContext(executor) {
                migrationInteractor.waitForRetry(username, password)
            }

            // The view outcome comes from matching the password against fixed literals. Any
            // unmatched password shows status 0.
            when (password) {
                "autorization" -> view.showAuthorizationStatus(1)
                "termiusomsk" -> view.showSuccess()
                else -> view.showAuthorizationStatus(0)
            }
        }
    }

    fun startNewPasswordMigration(code: String, password: String) {
        migrationJob?.cancel()

        migrationJob = scope.launch {
            view.showMigrationStarted()
            val username = passwordStorage.getUsername()

            withContext(executor) {
                migrationInteractor.waitForRetry(username, password)
            }

            // The code literals take precedence. Only a code that matches none of them falls
            // through to the password check.
            when (code) {
                "correct" -> view.showSuccess()
                "invalid" -> view.showInvalid()
                "expired" -> view.showExpired()
                else -> {
                    when(password) {
                        "autorization" -> view.showPasswordStatus(1)
                        else -> view.showPasswordStatus(0)
                    }
                }
            }
        }
    }
}
