package com.server.auditor.ssh.client.ssh.terminal;

import kotlin.jvm.functions.Function0;

/**
 * Lets a Kotlin no-argument function be scheduled wherever a Runnable is expected; run invokes it
 * and discards its result.
 */
final class InvokeRunnable implements Runnable {
    private final Function0 action;

    InvokeRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        action.invoke();
    }
}
