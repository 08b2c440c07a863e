/*
 * Starts, tracks and stops SSH port forwarding sessions, which are kept in the storage service's
 * mPortForwardedSessions map under the rule's local id cast to int. createPortForwardingSession
 * builds SshOptions from a Connection, applies the pro-feature limits, the proxy and the
 * keep-alive settings, then creates a session and hands it to connectPortForwardingSession, which
 * attaches a state listener and connects. The result listener calls createPortForwardingSession
 * again on retry, on a new passphrase or on a chosen identity. The cleanup paths drop the map
 * entry, remove the rule's notification, post the stop notification and call
 * notifyConnectionsChanged.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.network.factory.session.base.SessionCreator;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.analytics.AvoTracker;

import termius.core.lib.session.base.listener.state.SessionStateChangedListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Helper for creating port forwarding session
 */

public final class PortForwardingSessionHelper extends SessionHelper<PortForwardingSession> {

    private void connectPortForwardingSession(final Connection connection, final IPFRule pfRule, final long pfId, final SshOptions sshOptions,
                                              final PortForwardingSession session) {
        // The listener is attached before connect() so that state changes raised by the connection
        // attempt reach it.
        session.setOnSessionStateChangedListener(new SessionStateChangedListener() {

            @Override
            public void onConnect() {
                sshOptions.onSuccess();
                // On connect the options report success and connection observers are refreshed,
                // and the forwarding notification is shown only when both the storage service and
                // its notification helper exist.
                notifyConnectionsChanged();

                SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
                if (sessionStorageService != null && sessionStorageService.mNotificationHelper != null) {
                    sessionStorageService.mNotificationHelper.showPortForwardingNotification(pfRule, connection);
                }
            }

            @Override
            public void onDisconnect() {
                sshOptions.unlock();
                // A disconnect unlocks the options and removes the rule's bookkeeping, so its id
                // no longer appears in getPFRulesIds.
                removePFRule(pfId);
                notifyConnectionsChanged();
            }

            @Override
            public void onFailed(Exception exception) {
                // The log text and the exception message are joined with no separator, so a log
                // ending in "x" and a message "y" give "xy". A null message is appended as the
                // text "null".
                final String exceptionMessage = session.getSessionLogger().getLogText() +
                        exception.getMessage();
                sshOptions.onFailed(exceptionMessage);
                removePFRule(pfId);
            }

            // Pause, resume and metadata updates need no handling for forwarding sessions.
            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onMetadataUpdate() {

            }
        });
        session.connect();
    }

    /**
     * Does nothing at all when no storage service is available. pfId is cast to int where it is
     * used as the map key and the options id.
     */
    public void createPortForwardingSession(final Connection c, final IPFRule pfRule, final long pfId) {
        SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean needPassword) {

            }

            @Override
            public void onRetry(Integer mode) {
                // A retry restarts the whole flow with the same connection and rule, and the mode
                // argument is not used.
                PortForwardingSessionHelper.this.createPortForwardingSession(c, pfRule, pfId);
            }

            @Override
            public void onSetPassphrase(String newPassphrase) {
                SessionManager sessionManager = SessionManager.getInstance();
                SessionStorageService sessionStorageService = sessionManager.mSessionStorageService;
                if (sessionStorageService != null) {
                    // The passphrase is set on a clone wrapped in ActiveConnection, so c keeps its
                    // old key passphrase. The clone replaces the stored active connection under
                    // pfId before the new attempt starts.
                    Connection connection = new ActiveConnection(c.cloneConnection());
                    SshKeyDBModel key = connection.getSafeSshProperties().getSshKey();
                    if (key != null) {
                        key.setPassphrase(newPassphrase);
                    }
                    sessionStorageService.updateActiveConnection((int)pfId, (ActiveConnection) connection);

                    PortForwardingSessionHelper.this.createPortForwardingSession(connection, pfRule, pfId);
                    if (sessionStorageService != null) {
                        return;
                    }
                }
                // Reached only when there is no storage service, in which case the passphrase
                // cannot be applied and the attempt is cancelled.
                onCancel();
            }

            @Override
            public void onCancel() {
                // A cancel sends an analytics event tagged as port forwarding and then tears the
                // session down through disconnectPortForwardingSession.
                Analytics.getInstance().sendConnectionCancelEvent(c, AvoTracker.ConnectionKind.PORT_FORWARDING.toString());
                disconnectPortForwardingSession(pfId);
            }

            @Override
            public void onChainConnected(Integer chainOperationId, int connectionChainId) {

            }

            @Override
            public void onSetIdentity(Identity identity) {
                // Reconnects with a clone of c that carries the identity the user picked.
                PortForwardingSessionHelper.this.createPortForwardingSession(getClonedConnection(identity, c), pfRule, pfId);
            }
        };

        SessionStorageService sessionStorageService = SessionManager.getInstance().mSessionStorageService;
        if (sessionStorageService != null) {
            SshOptions sshOptions = new SshOptions(c, resultListener, sessionStorageService.getInfoActivityController(),
                    (int) pfId, false, false);
            // Without pro features, agent forwarding and the proxy are switched off on the
            // caller's own connection before validation, so the proxy block below is skipped.
            if (!AppPreferences.getInstance().hasProFeatures()) {
                c.getSafeSshProperties().setUseAgentForwarding(false);
                c.getSafeSshProperties().setProxy(null);
            }

            // Stops here when validation rejects the connection with these options.
            if (!validateLibTermiusConnection(c, sshOptions)) {
                return;
            }

            Proxy p = c.getSafeSshProperties().getProxy();
            if (p != null) {
                ProxyOptions proxyOptions = new ProxyOptions();
                proxyOptions.setHost(p.getHost());
                proxyOptions.setPort(p.getPort());
                Identity identity = p.getIdentity();
                if (identity != null) {
                    proxyOptions.setUsername(identity.getUsername());
                    proxyOptions.setPassword(identity.getPassword());
                }
                // Maps the proxy type to a number: http gives 1, socks4 gives 2, and socks or any
                // other value gives 3. A null type falls back to 1.
                int type; //default type is http
                if (p.getType() != null) {
                    switch (p.getType()) {
                        case http:
                            type = 1;
                            break;
                        case socks4:
                            type = 2;
                            break;
                        case socks:
                        default:
                            type = 3;
                    }
                } else {
                    type = 1;
                }
                proxyOptions.setType(type);
                sshOptions.setProxyOptions(proxyOptions);
            }
            // The keep-alive interval and want-reply flag are read from the app preferences on
            // every creation.
            KeepAliveSettings keepAliveSettings = new KeepAliveSettings(AppPreferences.getInstance().getPreferences());
            sshOptions.setKeepAliveInterval(keepAliveSettings.getInterval());
            sshOptions.setKeepAliveWantReply(keepAliveSettings.getWantReply());

            // The transport creator carries the rule, and the session creator ties it to pfId and
            // the storage service.
            PortForwardingTransportCreator creator = new PortForwardingTransportCreator(sshOptions, pfRule);
            SessionCreator<PortForwardingSession, PortForwardingSessionTransport> sessionCreator = new PortForwardingSessionCreator(
                    pfId, SessionManager.getInstance().mSessionStorageService, creator);
            PortForwardingSession session = null;
            // A creation failure is reported only for ssh connections and is silent for other
            // types. Either way session stays null and no connect is attempted.
            try {
                session = sessionCreator.create();
            } catch (Exception e) {
                if (c.getType() == ConnectionType.ssh) {
                    sshOptions.onFailed(TermiusApplication.getAppContext().getString(R.string.failed_on_create_background_session));
                }
            }

            if (session != null) {
                connectPortForwardingSession(c, pfRule, pfId, sshOptions, session);
            }
        }
    }

    /**
     * There are two paths. A live session that has not started disconnecting is asked to
     * disconnect, and if that throws, removePFRule cleans up. With no session, or one already
     * disconnecting, the cleanup is done here directly.
     */
    public void disconnectPortForwardingSession(long id) {
        try {
            SessionManager instance = SessionManager.getInstance();
            SessionStorageService storageService = instance.mSessionStorageService;
            if (storageService == null) {
                return;
            }

            PortForwardingSession session = storageService.mPortForwardedSessions.get((int) id);
            if (session != null && !session.isDisconnectStarted()) {
                try {
                    session.disconnect();
                } catch (Exception e) {
                    removePFRule(id);
                }
            } else {
                RuleDBModel ruleDBModel = App.getInstance().getRuleDBAdapter().getItemByLocalId(id);
                if (ruleDBModel != null) {
                    storageService.mNotificationHelper.removePortForwardingNotification(ruleDBModel);
                }

                if (session != null) {
                    // A session that is already disconnecting is still asked to disconnect before
                    // its entry is dropped.
                    session.disconnect();
                }
                storageService.mPortForwardedSessions.remove((int) id);
                storageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
                notifyConnectionsChanged();
            }
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, propagates unchanged rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * @return list of PFRules ids
     */
    public List<Integer> getPFRulesIds() {
        // Returns a copy of the keys, so callers can remove entries from the map while they
        // iterate. It is empty when there is no storage service.
        SessionManager instance = SessionManager.getInstance();
        SessionStorageService storageService = instance.mSessionStorageService;
        if (storageService == null) {
            return new ArrayList<>();
        }

        List<Integer> result = new ArrayList<>();
        for (int i = 0, size = storageService.mPortForwardedSessions.size(); i < size; i++) {
            result.add(storageService.mPortForwardedSessions.keyAt(i));
        }

        return result;
    }

    /**
     * An empty network disconnects every rule. Otherwise only sessions whose getNetwork() equals
     * network are disconnected, compared with null-safe equality. The network argument must be
     * non-null because isEmpty() is called on it.
     */
    public void disconnectAllPFRules(String network) {
        SessionManager instance = SessionManager.getInstance();
        SessionStorageService storageService = instance.mSessionStorageService;
        if (storageService != null) {
            // Iterates over the copied ids because disconnectPortForwardingSession may remove
            // entries from the map.
            for (int id : getPFRulesIds()) {
                PortForwardingSession session = storageService.mPortForwardedSessions.get(id);
                if (network.isEmpty() || (session != null && Intrinsics.areEqual((Object) session.getNetwork(), (Object) network))) {
                    disconnectPortForwardingSession(id);
                }
            }
        }
    }

    /**
     * Only removes the bookkeeping: the notification, the map entry and the observers' view. It
     * does not disconnect the session itself.
     */
    public void removePFRule(long id) {
        SessionManager instance = SessionManager.getInstance();
        SessionStorageService storageService = instance.mSessionStorageService;
        if (storageService != null) {
            RuleDBModel ruleDBModel = App.getInstance().getRuleDBAdapter().getItemByLocalId(id);
            if (ruleDBModel != null) {
                storageService.mNotificationHelper.removePortForwardingNotification(ruleDBModel);
            }
            storageService.mPortForwardedSessions.remove((int) id);
            storageService.updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown while
        // callers declare nothing. The return type is never produced; it only lets callers write
        // "throw sneakyThrow(t)" so the compiler sees that path end.
        throw (T) thrown;
    }
}
