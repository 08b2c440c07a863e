package com.server.auditor.ssh.client.history;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.EventBus;

/**
 * Adds connections to the connection history and removes them from it; every change is posted as
 * a {@link HistoryUpdateEvent}.
 */
public final class HistoryUtils {

    private HistoryUtils() {
    }

    /** Records a connection that has just connected. */
    public static void addToHistory(Connection connection) {
        if (connection == null) {
            return;
        }
        App.getDatabase().getHistoryAdapter().putItem(new UsedHost(connection, System.currentTimeMillis()));
        EventBus.getInstance().post(new HistoryUpdateEvent());
    }

    /** Deletes the connection from the history and closes the screen that showed it. */
    public static void removeFromHistory(Fragment fragment, UsedHost usedHost) {
        App.getDatabase().getHistoryAdapter().removeItemById(usedHost.getHistoryId());
        EventBus.getInstance().post(new HistoryUpdateEvent());
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }
}
