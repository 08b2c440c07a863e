package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.listeners.SessionConnectListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.terminal.config.TerminalSessionOptions;

import java.util.List;

import terminal.emulator.core.session.TerminalSession;

/**
 * Opens terminal sessions for the screens that start them (host list, host details, snippets,
 * SFTP) and brings their terminal tab to the front.
 */
public final class TerminalConnectionManager {

    public static final String TERMINAL_TYPE = "xterm-256color";
    public static final int DEFAULT_COLUMNS = 80;
    public static final int DEFAULT_ROWS = 24;

    private TerminalConnectionManager() {
    }

    public static void startTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, null);
    }

    public static void startTerminalSession(Context context, Connection connection, SessionConnectListener listener) {
        startSession(context, connection, listener, true);
    }

    /**
     * A snippet run's session: shown only if the host asks for its terminal. The listener hears the
     * session's id as soon as the session is started, so that the run also follows a host whose
     * connection fails (its result is then the failure).
     */
    public static void startSnippetTerminalSession(Context context, Host host, SessionConnectListener listener,
                                                   boolean isSnippet) {
        startSession(context, host, listener, host.getSafeSshProperties().isNeedShowTerminal(), isSnippet);
    }

    private static void startSession(final Context context, final Connection connection,
                                     final SessionConnectListener listener, final boolean showTerminal) {
        startSession(context, connection, listener, showTerminal, false);
    }

    private static void startSession(final Context context, final Connection connection,
                                     final SessionConnectListener listener, final boolean showTerminal,
                                     final boolean isSnippet) {
        final Context appContext = context.getApplicationContext();
        SessionManager.getInstance().bindSessionStorageService(appContext, () -> {
            SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
            final int id = SessionManager.getInstance().allocateNextTerminalSessionId();
            ActiveConnection activeConnection = new ActiveConnection(connection);
            activeConnection.setId(id);
            if (activeConnection.getType() == null) {
                activeConnection.setType(ConnectionType.ssh);
            }
            storage.allocateTerminalSessionId(id, activeConnection);
            storage.createTerminalSession(activeConnection,
                    new TerminalSessionOptions(TERMINAL_TYPE, DEFAULT_COLUMNS, DEFAULT_ROWS), id,
                    new SessionCallback<TerminalSession>() {
                        @Override
                        public void onSessionConnected(TerminalSession session) {
                            if (listener != null && !isSnippet) {
                                listener.onConnected(id);
                            }
                        }

                        @Override
                        public void onSessionDisconnected(TerminalSession session) {
                        }

                        @Override
                        public void onSessionConnectFailed(int errorCode) {
                        }
                    }, true, false);
            if (listener != null && isSnippet) {
                listener.onConnected(id);
            }
            if (showTerminal) {
                openActiveTerminalSession(context, id);
            }
        });
    }

    public static void openActiveTerminalSession(Context context, int connectionId) {
        Intent intent = TerminalActivity.createIntent(context, connectionId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Brings the newest open tab of this host to the front, or opens a new session on it. */
    public static void openLastActiveTerminalSession(Context context, Connection connection) {
        Long hostId = connection.getHostId();
        List<ActiveConnection> connections = SessionManager.getInstance().getActiveTerminalConnection();
        for (int i = connections.size() - 1; i >= 0; i--) {
            ActiveConnection active = connections.get(i);
            if (hostId != null && hostId.equals(active.getHostId())) {
                openActiveTerminalSession(context, (int) active.getId());
                return;
            }
        }
        startTerminalSession(context, connection);
    }
}
