/*
 * Builds and tears down the terminal sessions held in the session storage service, keyed by tab
 * id. createTerminalSession picks a Telnet or SSH shell transport from the connection and wraps it
 * in a TerminalSession. It wires transport state to status updates, the startup snippet and the
 * caller's callback, saves the session, and then connects, first knocking ports when the host has
 * knocking rows. User answers from the SSH options come back through a result listener that stores
 * a changed connection under the same id and calls createTerminalSession again. The listing and
 * disconnect methods read the storage's session map directly and notify listeners after changes.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.knocking.KnockTarget;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.session.terminal.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.terminal.config.TerminalSessionOptions;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import core.terminal.engine.transport.api.base.SessionTransport;
import terminal.emulator.core.session.TerminalSession;
import terminal.engine.core.render.ColorSchemes;

/**
 * Opens, lists and closes the terminal sessions (SSH shells and Telnet) kept by the session
 * service, one per terminal tab id.
 */
public final class TerminalSessionHelper extends SessionHelper<TerminalSession> {

    public void createTerminalSession(final Connection connection,
                                      final TerminalSessionOptions options,
                                      final int id,
                                      final SessionCallback callback,
                                      final boolean setDefaultSize,
                                      final boolean isHotKeySwitchingSession) {
        // With no bound storage service, nothing is created and the callback is never called.
        final SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage == null) {
            return;
        }
        // Each user answer builds a changed connection, mostly from cloneConnection, and then goes
        // through recreate, which rebuilds the session under the same id.
        SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean useMosh) {
                Connection changed = new ActiveConnection(connection.cloneConnection());
                updateConnectionByType(changed, connectionType, useMosh);
                recreate(changed);
            }

            @Override
            public void onRetry(Integer chainSessionId) {
                // Retry rebuilds from the original connection unchanged; the chain id argument is
                // not used.
                recreate(connection);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                Connection changed = new ActiveConnection(connection.cloneConnection());
                SshKeyDBModel key = changed.getSafeSshProperties().getSshKey();
                if (key != null) {
                    key.setPassphrase(passphrase);
                }
                recreate(changed);
            }

            @Override
            public void onCancel() {
                // Cancelling tears the tab down completely, including its stored entry.
                disconnectTerminalSession(id);
            }

            @Override
            public void onChainConnected(Integer chainSessionId, int localPort) {
                ActiveConnection changed = new ActiveConnection(connection.cloneConnection());
                changed.setHost("127.0.0.1");
                changed.getSafeSshProperties().setPort(localPort);
                changed.getSafeSshProperties().setHostChainSessionId(chainSessionId);
                recreate(changed);
            }

            @Override
            public void onSetIdentity(Identity identity) {
                recreate(getClonedConnection(identity, connection));
            }

            // Stores the changed connection under the id so later lookups by id see it. It then
            // re-enters createTerminalSession with the same options, callback and flags.
            private void recreate(Connection changed) {
                ActiveConnection active = changed instanceof ActiveConnection
                        ? (ActiveConnection) changed : new ActiveConnection(changed);
                storage.updateActiveConnection(id, active);
                createTerminalSession(active, options, id, callback, setDefaultSize, isHotKeySwitchingSession);
            }
        };

        final SshOptions sshOptions = new SshOptions(connection, resultListener,
                storage.getInfoActivityController(), id, false, false);
        // A host that offers both protocols asks the user first. Nothing is created now;
        // onConnectionTypeSelected rebuilds the session with the chosen type.
        if (connection.getType() == ConnectionType.both_ssh_telnet) {
            sshOptions.onPromptConnectionType();
            return;
        }
        final SessionTransport transport;
        if (connection.getType() == ConnectionType.telnet) {
            TelnetProperties telnet = connection.getSafeTelnetProperties();
            // A null or blank host fails at once with the invalid-URI message, and no session is
            // saved.
            if (TextUtils.isEmpty(connection.getHost() == null ? null : connection.getHost().trim())) {
                sshOptions.onFailed(TermiusApplication.getAppContext().getString(R.string.invalid_uri_format));
                return;
            }
            transport = new TelnetSessionTransport(new TelnetOptions(telnet.getUser(), telnet.getPassword(),
                    connection.getHost().trim(), telnet.getPortOrDefaultValue(), options.getTerminalType()));
        } else {
            // Without pro features, agent forwarding and the proxy are cleared on the passed
            // connection object itself, before validation and proxy setup read it.
            if (!AppPreferences.getInstance().hasProFeatures()) {
                connection.getSafeSshProperties().setUseAgentForwarding(false);
                connection.getSafeSshProperties().setProxy(null);
            }
            if (!validateLibTermiusConnection(connection, sshOptions)) {
                return;
            }
            Proxy proxy = connection.getSafeSshProperties().getProxy();
            if (proxy != null) {
                sshOptions.setProxyOptions(toProxyOptions(proxy));
            }
            // a host chain is opened first; the session is made again from onChainConnected
            Long sshConfigId = connection.getSafeSshProperties().getDbId();
            // The chain prompt appears only for a connection that is not yet tunnelled. Once
            // onChainConnected sets the chain session id, the rebuilt call skips this branch and
            // connects to the local port.
            if (AppPreferences.getInstance().hasProFeatures() && sshConfigId != null
                    && connection.getSafeSshProperties().getHostChainSessionId() == null) {
                ChainingHost chain = App.getInstance().getChainHostsDBAdapter().getChainHostAppModelByConfigId(sshConfigId);
                if (chain != null && chain.getHostList() != null && !chain.getHostList().isEmpty()) {
                    sshOptions.onPromptHostChain(chain);
                    return;
                }
            }
            KeepAliveSettings keepAliveSettings = new KeepAliveSettings(AppPreferences.getInstance().getPreferences());
            sshOptions.setKeepAliveInterval(keepAliveSettings.getInterval());
            sshOptions.setKeepAliveWantReply(keepAliveSettings.getWantReply());

            ShellTransportCreator creator = new ShellTransportCreator(sshOptions);
            // The remote pty starts at the requested size; the same columns and rows size the
            // TerminalSession below.
            creator.setPtyOptions(new PtyOptions(options.getTerminalType(), options.getColumns(), options.getRows()));
            creator.setEnvVariables(parseEnvironmentVariables(connection.getSafeSshProperties()));
            creator.setCanGetOsType(true);
            creator.setCanParseHistory(false);
            transport = creator.create();
        }

        final TerminalSession session = new TerminalSession(transport, options.getColumns(), options.getRows());
        // The colour scheme comes from the properties of whichever protocol is in use.
        session.getTerminal().setState(ColorSchemes.getScheme(connection.getType() == ConnectionType.telnet
                ? connection.getSafeTelnetProperties().getColorScheme()
                : connection.getSafeSshProperties().getColorScheme()));
        // Telnet sessions never run a startup snippet.
        final SnippetItem startupSnippet = connection.getType() == ConnectionType.telnet
                ? null : connection.getSafeSshProperties().getStartupSnippet();
        transport.setOnSessionTransportStateChanged(new SessionTransport.OnSessionTransportStateChanged() {
            @Override
            public void onConnected() {
                // Order on connect: sshOptions hears of success, the stored status is marked
                // connected, the startup snippet's result is registered and its expression sent
                // with a newline so the shell runs it, and the caller's callback fires last.
                sshOptions.onSuccess();
                ActiveConnection active = storage.getActiveConnection(id);
                if (active != null) {
                    active.setConnectionStatus(ConnectionStatus.connected);
                }
                if (startupSnippet != null && !TextUtils.isEmpty(startupSnippet.getExpression())) {
                    storage.putSnippetExecutionResult(id, new SnippetExecutionResult(session));
                    session.sendInput(startupSnippet.getExpression() + "\n");
                }
                if (callback != null) {
                    callback.onSessionConnected(session);
                }
                notifyConnectionsChanged();
            }

            @Override
            public void onMetadata() {
            }

            @Override
            public void onDisconnected() {
                ActiveConnection active = storage.getActiveConnection(id);
                if (active != null) {
                    active.setConnectionStatus(ConnectionStatus.disconnected);
                }
                // The transport is disposed before the callback runs; for Telnet, dispose does
                // nothing.
                transport.dispose();
                if (callback != null) {
                    callback.onSessionDisconnected(session);
                }
                notifyConnectionsChanged();
            }

            @Override
            public void onFail(Exception e) {
                ActiveConnection active = storage.getActiveConnection(id);
                if (active != null) {
                    active.setConnectionStatus(ConnectionStatus.disconnected);
                }
                transport.dispose();
                // The message puts the transport's logged text in front of the exception message,
                // so the user sees what was logged before the error.
                sshOptions.onFailed(transport.getLogger().getLogText() + e.getMessage());
                // A startup snippet records the failure as result 1, and the callback always
                // receives error code 1.
                if (startupSnippet != null) {
                    storage.putSnippetExecutionResult(id, new SnippetExecutionResult(1));
                }
                if (callback != null) {
                    callback.onSessionConnectFailed(1);
                }
                notifyConnectionsChanged();
            }
        });
        // Saved before connecting, so the stored entry exists by the time the state callbacks look
        // up the id.
        storage.saveTerminalSession(id, session, true);
        KnockTarget[] knocks = connection.getType() == ConnectionType.telnet
                || connection.getSafeSshProperties().getHostChainSessionId() != null
                ? new KnockTarget[0] : knockTargets(connection.getHostId());
        // With no knocks, the transport connects right away on the calling thread.
        if (knocks.length == 0) {
            connect(transport, sshOptions);
            return;
        }
        // the host's port knocking goes first; the SSH transport connects once every knock was sent
        new PortKnocker(connection.getHost().trim()).knockKnock(new PortKnocker.KnockListener() {
            @Override
            public void onStart() {
                connect(transport, sshOptions);
            }

            @Override
            public void onError(Throwable err) {
                // a failed send is reported on the main thread
                new Handler(Looper.getMainLooper()).post(() -> sshOptions.onFailed(String.valueOf(err.getMessage())));
            }
        }, knocks);
    }

    /**
     * Exceptions thrown directly by connect are reported through the options' failure path;
     * failures reported later arrive through onFail instead.
     */
    private static void connect(SessionTransport transport, SshOptions sshOptions) {
        try {
            transport.connect();
        } catch (Exception e) {
            sshOptions.onFailed(e.getMessage());
        }
    }

    /**
     * The knocks of the host's port knocking rows, in order. A row's expression (synced as "knocking") is a
     * JSON list of knock targets, e.g. [{"type":"TCP","delay":7000},{"type":"Pause","delay":500}]; an
     * unreadable one is left out.
     */
    private static KnockTarget[] knockTargets(Long hostId) {
        List<KnockTarget> targets = new ArrayList<>();
        if (hostId != null) {
            // Rows are read in the adapter's order and their lists are joined; for example, rows
            // [[TCP,Pause],[UDP]] give [TCP,Pause,UDP].
            for (PortKnockingDBModel row : App.getDatabase().getPortKnockingAdapter().getItemsByHostId(hostId)) {
                try {
                    // Gson returns null for a null expression, and the null check below skips it.
                    KnockTarget[] knocks = new Gson().fromJson(row.getExpression(), KnockTarget[].class);
                    if (knocks != null) {
                        targets.addAll(Arrays.asList(knocks));
                    }
                } catch (JsonSyntaxException ignored) {
                    // left out, as unreadable environment variables are
                }
            }
        }
        return targets.toArray(new KnockTarget[0]);
    }

    static ProxyOptions toProxyOptions(Proxy proxy) {
        ProxyOptions proxyOptions = new ProxyOptions();
        proxyOptions.setHost(proxy.getHost());
        proxyOptions.setPort(proxy.getPort());
        Identity identity = proxy.getIdentity();
        if (identity != null) {
            proxyOptions.setUsername(identity.getUsername());
            proxyOptions.setPassword(identity.getPassword());
        }
        // http maps to 1, socks4 to 2 and any other type to 3; a proxy with no type is treated as
        // http, giving 1.
        int type = 1;
        if (proxy.getType() != null) {
            switch (proxy.getType()) {
                case http:
                    type = 1;
                    break;
                case socks4:
                    type = 2;
                    break;
                default:
                    type = 3;
            }
        }
        proxyOptions.setType(type);
        return proxyOptions;
    }

    /** The host's environment variables, kept as a JSON object of names and values (as the host editor saves them). */
    private static Map<String, String> parseEnvironmentVariables(SshProperties properties) {
        Map<String, String> variables = new LinkedHashMap<>();
        String text = properties.getEnvironmentVariables();
        if (!TextUtils.isEmpty(text)) {
            try {
                // The TypeToken keeps the generic type, so Gson builds a LinkedHashMap that keeps
                // the stored entry order. JSON that is not an object throws, and an empty map is
                // returned.
                Map<String, String> stored = new Gson().fromJson(text, new TypeToken<LinkedHashMap<String, String>>() {
                }.getType());
                if (stored != null) {
                    variables.putAll(stored);
                }
            } catch (IllegalStateException | JsonSyntaxException ignored) {
                // unreadable variables are left out, as the editor leaves them out
            }
        }
        return variables;
    }

    public List<Integer> getTerminalSessionIds() {
        List<Integer> ids = new ArrayList<>();
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null) {
            // The ids are collected into a new list, so callers can disconnect sessions while
            // iterating without changing the storage map under the loop.
            for (int i = 0; i < storage.mTerminalSessions.size(); i++) {
                ids.add(storage.mTerminalSessions.keyAt(i));
            }
        }
        return ids;
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        List<ActiveConnection> connections = new ArrayList<>();
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null) {
            for (int i = 0; i < storage.mTerminalSessions.size(); i++) {
                // Entries without a connection are left out, so this list can be shorter than the
                // id list.
                ActiveConnection connection = storage.mTerminalSessions.valueAt(i).getActiveConnection();
                if (connection != null) {
                    connections.add(connection);
                }
            }
        }
        return connections;
    }

    public void disconnectTerminalSession(int id) {
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage == null) {
            return;
        }
        TerminalConnectionHolder holder = storage.mTerminalSessions.get(id);
        if (holder == null) {
            return;
        }
        // The entry is removed first, so a second call for the same id stops at the holder check
        // above.
        storage.mTerminalSessions.remove(id);
        storage.getInfoActivityController().removeRequest(id);
        ActiveConnection connection = holder.getActiveConnection();
        // Telnet connections carry no chain. For SSH, a chain id means a tunnel session was opened
        // for this tab, and that session is closed too.
        Integer chainId = connection == null || connection.getType() == ConnectionType.telnet
                ? null : connection.getSafeSshProperties().getHostChainSessionId();
        if (chainId != null) {
            SessionManager.getInstance().closeHostChainSession(chainId);
        }
        TerminalSession session = holder.getTerminalSession();
        if (session != null) {
            SessionTransport transport = session.getTransport();
            // A throwing disconnect is ignored so that dispose still runs.
            try {
                transport.disconnect();
            } catch (Exception ignored) {
            }
            transport.dispose();
        }
        storage.updateNotification(NotificationType.NOTIFICATION_NONE);
        notifyConnectionsChanged();
    }

    /** Closes every terminal session opened on this connection's host. */
    public void disconnectTerminalSession(Connection connection) {
        Long hostId = connection.getHostId();
        // Iterates a fresh list, so removing sessions from storage inside the loop is fine.
        for (ActiveConnection active : getActiveTerminalConnection()) {
            // With a host id, every tab of that host is closed; without one, only the tab whose id
            // equals the connection's id is closed.
            if (hostId != null ? hostId.equals(active.getHostId()) : active.getId() == connection.getId()) {
                disconnectTerminalSession((int) active.getId());
            }
        }
    }

    public void disconnectAllTerminalSessions() {
        for (int id : getTerminalSessionIds()) {
            disconnectTerminalSession(id);
        }
    }

    /** Closes the sessions that went over a network which is gone. */
    public void closeAllRemoteTerminalSessions(String network) {
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage == null) {
            return;
        }
        for (int id : getTerminalSessionIds()) {
            TerminalSession session = storage.getTerminalSession(id);
            ActiveConnection active = storage.getActiveConnection(id);
            // Local sessions are always kept. An empty network name closes every other session;
            // otherwise only sessions on the named network close, so "A" closes sessions on A and
            // leaves those on B.
            if (session != null && (active == null || active.getType() != ConnectionType.local)
                    && (network.isEmpty() || network.equals(session.getNetwork()))) {
                disconnectTerminalSession(id);
            }
        }
    }
}
