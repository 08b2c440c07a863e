/*
 * Handles host-list interactions. A click loads the Host by database id and passes both to the
 * subclass's openHost. connectOrDisconnect acts on terminal sessions, and the deletion methods
 * remove hosts through the injected HostManager one id at a time. Each of these three methods then
 * reports through ConnectionCallback. onResult receives the database id only when no connection
 * was given; every other path reports null.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.Context;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.listeners.ConnectionCallbacks;
import com.server.auditor.ssh.client.listeners.ItemDeletionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.terminal.TerminalConnectionHolder;
import com.server.auditor.ssh.client.utils.groups.HostManager;

import java.util.List;

/**
 * Presents an interface to handle host connections.
 */
public abstract class HostConnectionHandler implements ItemDeletionListener {

    private final ConnectionCallback callback;
    private final HostManager deleter;
    private Context context;
    private final ConnectionCallbacks connectionListener;
    private HostsDBAdapter hostsDbAdapter;

    public HostConnectionHandler(Context context,
                                 ConnectionCallback callback,
                                 HostManager deleter,
                                 ConnectionCallbacks connectionListener,
                                 HostsDBAdapter hostsDbAdapter) {
        this.context = context;
        this.callback = callback;
        this.deleter = deleter;
        this.connectionListener = connectionListener;
        this.hostsDbAdapter = hostsDbAdapter;
    }

    @Override
    public void onItemClick(long databaseId) {
        Host host = hostsDbAdapter.getApplicationModel(databaseId);
        openHost(databaseId, host);
    }

    public abstract void openHost(long databaseId, Host host);

    public void onConnectionChanged(Connection connection) {
        connectionListener.onConnectionChanged(connection);
    }

    public void connectOrDisconnect(Connection unlinked, long databaseId) {
        // With no connection to act on, the callback receives the database id itself.
        if (unlinked == null) {
            callback.onResult(databaseId);
        } else {
            // Only Host connections are checked for a dropped session; any other Connection type
            // yields null and falls through to reopening.
            final Long disconnectedConnectionId = unlinked instanceof Host ? findDisconnectedConnectionId((Host) unlinked) : null;
            // If this host has an active connection whose holder exists but is not connected, the
            // session is disconnected. Otherwise the last active terminal session for the
            // connection is reopened.
            if (disconnectedConnectionId != null) {
                SessionManager.getInstance().disconnectTerminalSession(unlinked);
            } else {
                TerminalConnectionManager.openLastActiveTerminalSession(this.context, unlinked);
            }
            callback.onResult(null);
        }
    }

    /**
     * Ids equal to -1 are skipped, and the others are cast to int before deletion. The callback
     * fires once after the loop, even for an empty array.
     */
    public void deleteHosts(final long[] databaseIds) {
        for (long databaseId : databaseIds) {
            if (databaseId != -1) {
                deleter.delete((int) databaseId);
            }
        }
        callback.onResult(null);
    }

    /**
     * Runs the same deletion loop as deleteHosts, followed by a global data refresh; the
     * isActionModeItem flag is not consulted.
     */
    @Override
    public void onItemsChecked(final long[] databaseIds, boolean isActionModeItem) {
        for (long databaseId : databaseIds) {
            if (databaseId != -1) {
                deleter.delete((int) databaseId);
            }
        }
        callback.onResult(null);
        App.getInstance().refreshData();
    }

    /**
     * Scans the active terminal connections for those tied to this host's id. It returns the id of
     * the last one whose holder exists but has no session or a disconnected session, or null if
     * none qualifies.
     */
    private Long findDisconnectedConnectionId(final Host host) {
        Long unlinkedId = null;
        final List<ActiveConnection> activeConnections = SessionManager.getInstance().getActiveTerminalConnection();
        for (ActiveConnection activeConnection : activeConnections) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(host.getId())) {
                TerminalConnectionHolder activeTerminalConnectionHolder = SessionManager.getInstance().getTerminalConnectionHolder((int) activeConnection.getId());

                if (
                        activeTerminalConnectionHolder != null &&
                                (
                                        activeTerminalConnectionHolder.getSession() == null ||
                                                !activeTerminalConnectionHolder.getSession().isConnected()
                                )
                ) {
                    unlinkedId = activeConnection.getId();
                }
            }
        }
        return unlinkedId;
    }

    /**
     * Receives either a database id or null, as described for connectOrDisconnect and the deletion
     * methods.
     */
    public interface ConnectionCallback {
        void onResult(Long unlinked);
    }
}
