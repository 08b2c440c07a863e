package com.server.auditor.ssh.client.utils;

/**
 * Hands out the app's one event bus (see EventBus).
 */
public final class BusProvider {
    private BusProvider() {
    }

    public static org.greenrobot.eventbus.EventBus getBus() {
        return EventBus.getDefault();
    }

    public static org.greenrobot.eventbus.EventBus getInstance() {
        return EventBus.getDefault();
    }
}
