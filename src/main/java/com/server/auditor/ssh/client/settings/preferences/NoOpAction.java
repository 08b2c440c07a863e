package com.server.auditor.ssh.client.settings.preferences;

/**
 * The action of a request code that has none: does nothing.
 */
final class NoOpAction implements Runnable {
    static final NoOpAction INSTANCE = new NoOpAction();

    private NoOpAction() {
    }

    @Override
    public void run() {
    }
}
