package com.server.auditor.ssh.client.app

import i.c.a.a.j_2
import i.c.a.a.w.c

// Completes the initialization when the client reports that it is ready
internal class SdkReadyListener(
    private val completer: InitCompleter
) : c() {

    override fun a(client: j_2) {}

    /**
     * Only this override completes; the other does nothing.
     */
    override fun b(client: j_2) {
        completer.complete(false)
    }
}
