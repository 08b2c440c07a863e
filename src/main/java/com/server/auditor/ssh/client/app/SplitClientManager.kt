/*
 * Builds one shared feature-flag client and tells the caller once it is usable, or after a 3000 ms
 * delay, whichever comes first. initSplitClient starts a timeout coroutine, destroys any earlier
 * client, derives a user key from stored preferences, builds the client, and then either completes
 * at once if it is ready or registers ready and timed-out listeners. The timeout coroutine, both
 * listeners and the direct calls all share one InitCompleter, whose AtomicBoolean lets
 * onInitialized run at most once. getClient returns null before the first initialization and after
 * a failed build.
 */
package com.server.auditor.ssh.client.app

import android.text.TextUtils
import com.server.auditor.ssh.client.R
import io.split.android.client.SplitClient
import io.split.android.client.SplitClientConfig
import io.split.android.client.SplitFactoryBuilder
import io.split.android.client.api.Key
import io.split.android.client.events.SplitEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

object SplitClientManager {

    private var client: SplitClient? = null

    fun getClient() = client

    fun initSplitClient(onInitialized: () -> Unit) {
        val coroutineScope = CoroutineScope(SupervisorJob())
        val isInitCompleted = AtomicBoolean(false)
        // The completer's timeoutJob is lateinit, so it must be assigned below before any path can
        // call complete, or cancel would throw.
        val completer = InitCompleter(isInitCompleted, onInitialized)
        // Delay in milliseconds before the coroutine forces completion.
        val timeout = 3000L
        // Completes the initialization anyway if the client does not get ready in time
        completer.timeoutJob = coroutineScope.launch {
            delay(timeout)
            completer.complete(true)
        }

        // Destroys the previous client first, so repeated calls replace the client instead of
        // leaving several running.
        disconnectClient()

        if (client == null) {
            val preferences = AppPreferences2.getInstance().getPreferences()
            // A stored numeric profile id takes precedence as the key, so id 42 gives "42".
            // Otherwise the stored string is used, and if that is empty a random UUID is generated
            // and saved so later runs reuse it.
            var key = preferences.getInt("user_profile_user_id", -1)
            var userKeyName = preferences.getString(TermiusApplication.USER_PREFERENCE, "")
            if (key != -1)
                userKeyName = key.toString()

            if (TextUtils.isEmpty(userKeyName)) {
                userKeyName = UUID.randomUUID().toString()
                preferences.edit().putString(TermiusApplication.USER_PREFERENCE, userKeyName).apply()
            }

            val apiKey = TermiusApplication.getAppContext().getString(R.string.split_key)

            // Any of the four caught exceptions leaves the client null. No listener is then
            // registered, and only the timeout coroutine completes initialization, after 3000 ms.
            val client: SplitClient? = try {
                SplitFactoryBuilder.build(
                    apiKey,
                    Key(userKeyName, null),
                    SplitClientConfig.builder()
                        .apply {
                            impressionsRefreshRate(30)
                            // Connection and read timeouts use the same 3000 value as the init
                            // timeout above.
                            connectionTimeout(3000)
                            readTimeout(3000)
                        }
                        .build(),
                    TermiusApplication.getAppContext()
                ).client()
            } catch (e: IOException) {
                null
            } catch (e: InterruptedException) {
                null
            } catch (e: TimeoutException) {
                null
            } catch (e: URISyntaxException) {
                null
            }
            this.client = client

            if (client != null) {
                // A client that is already ready completes immediately, which also cancels the
                // timeout job.
                if (client.isReady()) {
                    completer.complete(false)
                } else {
                    // Whichever fires first among the ready event, the timed-out event and the
                    // timeout coroutine runs the callback; the later ones return early.
                    client.on(SplitEvent.SDK_READY, SdkReadyListener(completer))
                    client.on(SplitEvent.SDK_READY_TIMED_OUT, SdkTimeoutListener(completer))
                }
            }
        } else
            completer.complete(false)
    }

    private fun disconnectClient() {
        // Destroys the old client before the reference is dropped.
        client?.destroy()
        client = null
    }
}
