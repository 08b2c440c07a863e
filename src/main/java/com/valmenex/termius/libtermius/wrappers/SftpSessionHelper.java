/*
 * Creates, connects and tears down SFTP sessions, each stored under an integer id in the session
 * storage service's SFTP session map. createSftpSession builds SshOptions around a result
 * listener. Its chain, passphrase, identity and retry callbacks call createSftpSession again with
 * an adjusted connection. Before creating a session through FileSystemSessionCreator, it applies
 * keep-alive settings, the pro-only restrictions, the proxy and a possible host-chain prompt.
 * connectSFTPSession routes the session's state events to the caller's SessionCallback, analytics
 * and the event bus, then starts connecting. The remaining methods disconnect or unregister stored
 * sessions and refresh the stop notification.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpTransportCreator;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.sessions.events.SessionDisconnectedEvent;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.proxy.ProxyType;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.network.factory.session.base.SessionCreator;
import com.server.auditor.ssh.client.network.factory.transport.ssh.base.AbstractTransportCreator;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;

import terminal.core.model.sessions.info.types.SessionType;
import core.terminal.engine.session.api.state.listeners.OnSessionStateChangedListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SftpSessionHelper extends SessionHelper<FileSystemSession> {
    /**
     * Returns without any callback when no storage service exists, when validation fails, when a
     * host chain must be prompted, or when create() returns null without throwing. Failures
     * reported from here or from connectSFTPSession use error code 1, or -103 for the abort
     * message in onFailed.
     */
    public final void createSftpSession(final Connection connection, final int id, final SessionCallback onSessionCreatedListener) {
        final SshOptions.LibTermiusResultListener libTermiusResultListener =
                new SshOptions.LibTermiusResultListener() {

                    @Override
                    public void onChainConnected(Integer chainSessionId, int port) {
                        ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                        activeConnection.getSafeSshProperties().setHostChainSessionId(chainSessionId);
                        activeConnection.setHost("127.0.0.1");
                        activeConnection.getSafeSshProperties().setPort(port);
                        SessionManager.getInstance().mSessionStorageService
                                .updateActiveConnection(id, activeConnection);
                        createSftpSession(activeConnection, id, onSessionCreatedListener);
                    }

                    @Override
                    public void onSetPassphrase(String passphrase) {
                        // Works on a clone, so the caller's connection keeps its old key
                        // passphrase. The clone's key, when it has one, gets the entered
                        // passphrase, and the clone replaces the stored active connection for this
                        // id.
                        ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                        SshKeyDBModel sshKey = activeConnection.getSafeSshProperties().getSshKey();
                        if (sshKey != null) {
                            sshKey.setPassphrase(passphrase);
                        }
                        SessionStorageService sessionStorageService =
                                SessionManager.getInstance().mSessionStorageService;
                        if (sessionStorageService != null) {
                            sessionStorageService.updateActiveConnection(id, activeConnection);
                        }
                        createSftpSession(activeConnection, id, onSessionCreatedListener);
                    }

                    @Override
                    public void onSetIdentity(final Identity identity) {
                        // Retries with the connection that getClonedConnection builds for the
                        // chosen identity, rather than the original.
                        final Connection clonedConnection = getClonedConnection(identity, connection);
                        createSftpSession(clonedConnection, id, onSessionCreatedListener);
                    }

                    @Override
                    public void onConnectionTypeSelected(ConnectionType newConnectionType, boolean
                            isAutomatically) {

                    }

                    @Override
                    public void onCancel() {
                        // Fetched before disconnectSftpSession runs, so the callback receives the
                        // session object before its map entry can be removed.
                        FileSystemSession session = SessionManager.getInstance().getLibTermiusSftpSession(id);
                        onSessionCreatedListener.onSessionDisconnected(session);
                        disconnectSftpSession(id, true);
                    }

                    @Override
                    public void onRetry(Integer chainSessionId) {
                        // Retries with the connection this call was given; the chainSessionId
                        // argument is not used.
                        createSftpSession(connection, id, onSessionCreatedListener);
                    }
                };

        // Without the storage service, creation stops and the caller's callback is never invoked.
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService == null) {
            return;
        }
        SshOptions sshOptions = new SshOptions(connection,
                libTermiusResultListener,
                sessionStorageService.mInfoActivityController,
                id,
                false,
                false);

        // When validation rejects the connection, this method returns without calling
        // onSessionCreatedListener.
        if (!validateLibTermiusConnection(connection, sshOptions)) return;

        // Keep-alive interval and want-reply flag are read from preferences on every attempt, so
        // retries pick up changed settings.
        KeepAliveSettings keepAliveSettings = new KeepAliveSettings(AppPreferences.getInstance().getPreferences());
        sshOptions.setKeepAliveInterval(keepAliveSettings.getInterval());
        sshOptions.setKeepAliveWantReply(keepAliveSettings.isWantReply());

        AbstractTransportCreator<FileSystemSessionTransport> transportCreator =
                new SftpTransportCreator(sshOptions);

        // These changes are made on the passed connection object itself, so they stay on it for
        // later retries. Clearing the proxy also skips the proxy block below.
        if (!AppPreferences.getInstance().hasProFeatures()) {
            connection.getSafeSshProperties().setUseAgentForwarding(false);
            connection.getSafeSshProperties().setProxy(null);
        }

        Analytics.getInstance().trackConnectionStart(connection, "SFTP");

        if (connection.getSafeSshProperties().getProxy() != null) {
            ProxyOptions proxyOptions = new ProxyOptions();
            proxyOptions.setHost(connection.getSafeSshProperties().getProxy().getHost());
            proxyOptions.setPort(connection.getSafeSshProperties().getProxy().getPort());
            Identity identity = connection.getSafeSshProperties().getProxy().getIdentity();
            if (identity != null) {
                proxyOptions.setUsername(identity.getUsername());
                proxyOptions.setPassword(identity.getPassword());
            }

            // Proxy type codes: 1 for http (also when no type is set), 2 for socks4, 3 for socks
            ProxyType proxyType = connection.getSafeSshProperties().getProxy().getType();
            // Starts at 3 so the socks case needs no assignment. A ProxyType constant other than
            // http, socks or socks4 throws NoWhenBranchMatchedException.
            int proxyTypeCode = 3;
            if (proxyType != null) {
                switch (proxyType) {
                    case http:
                        proxyTypeCode = 1;
                        break;
                    case socks:
                        break;
                    case socks4:
                        proxyTypeCode = 2;
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                proxyTypeCode = 1;
            }
            proxyOptions.setType(proxyTypeCode);
            sshOptions.setProxyOptions(proxyOptions);
        }

        // Set on every attempt, and set to null when no proxy is configured or pro features are
        // off.
        transportCreator.setProxy(connection.getSafeSshProperties().getProxy());
        // The prompt applies only on an attempt without a chain session id. After onChainConnected
        // stores one, the retry skips this block and connects to the local port. A chain with an
        // empty host list is ignored.
        if (AppPreferences.getInstance().hasProFeatures() && connection.getSafeSshProperties().getHostChainSessionId() == null) {
            ChainHostsDBAdapter chainHostsDBAdapter = App.getInstance().getChainHostsDBAdapter();
            ChainingHost chainingHost =
                    chainHostsDBAdapter.getChainHostAppModelByConfigId(connection.getSshProperties().getDbId());

            if (chainingHost != null && !chainingHost.getHostList().isEmpty()) {
                // Returns without creating a session; this call does nothing further.
                sshOptions.onPromptHostChain(chainingHost);
                return;
            }
        }

        SessionCreator<FileSystemSession, FileSystemSessionTransport> filesystemSessionCreator =
                new FileSystemSessionCreator(id,
                        SessionManager.getInstance().mSessionStorageService,
                        transportCreator);
        // Stays null if create() throws, which skips connectSFTPSession after the failure reports.
        // If create() returns null without throwing, no callback is made.
        FileSystemSession libTermiusSftpSession = null;
        try {
            libTermiusSftpSession = filesystemSessionCreator.create();
        } catch (Exception e) {
            // Failure order: the disconnect event is posted, then sshOptions gets the localized
            // failure text, then the caller receives code 1.
            EventBus.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem, (int) connection.getId()));
            sshOptions.onFailed(TermiusApplication.getAppContext().getString(R.string.failed_on_create_sftp_session));
            onSessionCreatedListener.onSessionConnectFailed(1);
        }

        if (libTermiusSftpSession != null) {
            connectSFTPSession(connection, id, onSessionCreatedListener, sshOptions, libTermiusSftpSession);
        }
    }

    /**
     * The state listener is registered before connect() so that events raised while connecting
     * reach it. The caller's callback receives exactly the session passed here.
     */
    private void connectSFTPSession(final Connection connection,
                                    final int id,
                                    final SessionCallback onSessionCreatedListener,
                                    final SshOptions sshOptions,
                                    final FileSystemSession libTermiusSftpSession) {
        libTermiusSftpSession.setOnSessionStateChangedListener(new OnSessionStateChangedListener() {
            @Override
            public void onMetadataUpdate() {

            }

            @Override
            public void onConnect() {
                // sshOptions is told first, then analytics, then the caller gets the connected
                // session.
                sshOptions.onSuccess();
                Analytics.getInstance().trackConnectionSuccess(connection, "SFTP");
                onSessionCreatedListener.onSessionConnected(libTermiusSftpSession);
            }

            @Override
            public void onDisconnect() {
                // The entry and its notification are removed first. A chain session recorded by
                // onChainConnected is then closed, the event is posted and sshOptions is unlocked.
                // The caller is notified last.
                removeSftpSession(id, true);
                if (connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager.getInstance().closeHostChainSession(connection.getSafeSshProperties()
                            .getHostChainSessionId());
                }
                EventBus.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem, (int) connection.getId()));
                sshOptions.unlock();
                onSessionCreatedListener.onSessionDisconnected(libTermiusSftpSession);
            }

            @Override
            public void onFailed(Exception e) {
                // The entry is removed before reporting, so a failed id no longer appears in
                // getSftpSessionIds.
                removeSftpSession(id, true);
                EventBus.getInstance().post(new SessionDisconnectedEvent(SessionType.FileSystem, (int) connection.getId()));
                sshOptions.onFailed(e.getMessage());
                // Matches the text case-insensitively. For example, "SOFTWARE CAUSED CONNECTION
                // ABORT" gives -103, while a null or any other message gives 1.
                if (e.getMessage() != null
                        && StringsKt.contains((CharSequence) String.valueOf(e.getMessage()),
                        (CharSequence) "Software caused connection abort", true)) {
                    onSessionCreatedListener.onSessionConnectFailed(-103);
                } else {
                    onSessionCreatedListener.onSessionConnectFailed(1);
                }
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }
        });
        // Connection is only started here, after the listener is in place.
        libTermiusSftpSession.connect();
    }

    /**
     * Stops the session under id; the long id is narrowed to int for the map key. Exceptions from
     * disconnect in the else branch are rethrown unchanged through rethrowUnchecked.
     */
    public final void disconnectSftpSession(final long id, final boolean removeNotification) {
        try {
            SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
            if (sessionStorageService != null) {
                FileSystemSession session = sessionStorageService.mLibTermiusSftpSessions.get((int) id);
                // A session not yet disconnecting keeps its entry here. Its removal is left to
                // removeSftpSession, which runs at once only if disconnect throws.
                if (session != null && !session.isDisconnectStarted()) {
                    try {
                        session.disconnect();
                    } catch (Exception e) {
                        removeSftpSession(id, removeNotification);
                    }
                } else {
                    // For a session already disconnecting, or an absent one, disconnect is called
                    // again when present, and the entry is removed directly.
                    if (session != null) {
                        session.disconnect();
                    }
                    sessionStorageService.mLibTermiusSftpSessions.remove((int) id);
                    if (removeNotification) {
                        sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrowUnchecked throws before it returns, so this throw only lets the catch block
            // end the method.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * network must not be null. An empty string selects every session; otherwise only sessions
     * whose getNetwork() equals it are selected.
     */
    public final void disconnectAllSftpSessions(final String network) {
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            final int size = sessionStorageService.mLibTermiusSftpSessions.size();

            // From the last entry down: a disconnect may remove its own entry.
            for (int i = size - 1; i >= 0; i--) {
                // Keys are read by index each pass because removals shift later indexes.
                int idx = sessionStorageService.mLibTermiusSftpSessions.keyAt(i);
                FileSystemSession session = sessionStorageService.mLibTermiusSftpSessions.get(idx);
                if (network.isEmpty() || (session != null && Intrinsics.areEqual((Object) session.getNetwork(), (Object)
                        network))) {
                    disconnectSftpSession(idx, true);
                    // Removed here as well because disconnectSftpSession may leave the entry in
                    // place while the disconnect is in progress.
                    sessionStorageService.mLibTermiusSftpSessions.remove(idx);
                }
            }

            // Every entry is cleared afterwards only when all networks were disconnected;
            // sessions on other networks stay registered.
            if (network.isEmpty()) {
                sessionStorageService.mLibTermiusSftpSessions.clear();
            }

            // Refreshed once at the end, even when no session matched.
            sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    /**
     * Unregisters only; the session itself is not disconnected here.
     */
    public final void removeSftpSession(final long id, final boolean removeNotification) {
        SessionStorageService sessionStorageService = SessionManager
                .getInstance()
                .mSessionStorageService;

        if (sessionStorageService != null) {
            sessionStorageService.mLibTermiusSftpSessions.remove((int) id);
            if (removeNotification) {
                sessionStorageService.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }

    /**
     * Returns a new list each call, holding the map's keys in index order. The list is empty when
     * no storage service exists.
     */
    public final List<Integer> getSftpSessionIds() {
        List<Integer> result = new ArrayList<Integer>();
        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;

        if (sessionStorageService != null) {
            int size = sessionStorageService.mLibTermiusSftpSessions.size();

            for (int i = 0; i < size; i++) {
                result.add(sessionStorageService.mLibTermiusSftpSessions.keyAt(i));
            }
        }

        return result;
    }

    // Lets checked exceptions pass through without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
