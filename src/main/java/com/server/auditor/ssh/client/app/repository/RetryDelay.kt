package com.server.auditor.ssh.client.app.repository

import kotlinx.coroutines.delay

/**
 * Fixed five-second wait with no backoff.
 */
class RetryDelay {

    // Suspends for five seconds; both string arguments are ignored
    suspend fun waitForRetry(payload: String, keyId: String) {
        delay(5000L)
    }

    companion object
}
