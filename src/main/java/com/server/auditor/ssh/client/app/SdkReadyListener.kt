package com.server.auditor.ssh.client.app

import io.split.android.client.SplitClient
import io.split.android.client.events.SplitEventTask

// Completes the initialization when the client reports that it is ready
internal class SdkReadyListener(
    private val completer: InitCompleter
) : SplitEventTask() {

    override fun onPostExecution(client: SplitClient) {}

    /**
     * Only this override completes; the other does nothing.
     */
    override fun onPostExecutionView(client: SplitClient) {
        completer.complete(false)
    }
}
