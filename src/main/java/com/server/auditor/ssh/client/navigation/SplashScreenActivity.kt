/*
 * Shows a splash screen while the split client initialises, then opens the main drawer screen,
 * adding the welcome screen on top the first time the app runs. Two paths race to navigate: the
 * initialisation callback and a timeout coroutine. The navigated flag lets only the first one
 * through and drops the other's attempt. The first-launch preference is read and then cleared in
 * onCreate, so the welcome screen appears on one launch only.
 */
package com.server.auditor.ssh.client.navigation

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.SplitClientManager
import com.server.auditor.ssh.client.onboarding.WelcomeActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashScreenActivity : AppCompatActivity() {

    private var loadJob: Job? = null
    private var firstLaunch = false
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + supervisorJob)
    /**
     * Starts at 1 and is decremented on each launchIfReady call, so navigation happens when it
     * reaches 0. Because navigated lets launchIfReady run only once, that single call brings the
     * count to 0.
     */
    private val pendingCount = AtomicInteger(1)
    private val navigated = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.SplashScreen)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen_activity_layout)

        val intent = Intent(this, SshNavigationDrawerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        val prefs = AppPreferences2.getInstance().getPreferences()
        firstLaunch = prefs.getBoolean("is_app_launched_first_time", true)

        SplitClientManager.initSplitClient {
            // Stops the timeout coroutine so it cannot wake after navigation has begun.
            loadJob?.cancel()
            if (!navigated.getAndSet(true)) {
                launchIfReady(intent)
            }
        }

        // Fallback: navigate anyway once the timeout has passed
        loadJob = scope.launch {
            delay(LOAD_TIMEOUT_MS)
            if (!navigated.getAndSet(true)) {
                launchIfReady(intent)
            }
        }

        if (firstLaunch) {
            val prefsEditor = prefs.edit()
            prefsEditor.putBoolean("is_app_launched_first_time", false)
            prefsEditor.apply()
        }
    }

    override fun onDestroy() {
        // Cancelling the supervisor stops a pending timeout if the screen closes before it fires.
        supervisorJob.cancel()
        super.onDestroy()
    }

    private fun launchIfReady(intent: Intent) {
        val remaining = pendingCount.decrementAndGet()
        if (remaining == 0) {
            // The first launch shows the welcome screen over the main screen, which its choices
            // (log in, get started, skip) return to.
            if (firstLaunch) {
                startActivities(arrayOf(intent, Intent(this, WelcomeActivity::class.java)))
            } else {
                startActivity(intent)
            }
            finish()
        }
    }

    companion object {
        private const val LOAD_TIMEOUT_MS = 5_000L
    }
}
