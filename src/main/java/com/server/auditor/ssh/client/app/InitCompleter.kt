package com.server.auditor.ssh.client.app

import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean

// Runs the callback only once and cancels the pending timeout
internal class InitCompleter(
    private val isInitCompleted: AtomicBoolean,
    private val onInitialized: () -> Unit
) {

    lateinit var timeoutJob: Job

    fun complete(isTimeout: Boolean) {
        // getAndSet lets exactly one caller through, even across threads.
        if (isInitCompleted.getAndSet(true)) {
            return
        }
        // timeoutJob must be assigned before the first complete call, or lateinit throws.
        timeoutJob.cancel()
        onInitialized()
    }
}
