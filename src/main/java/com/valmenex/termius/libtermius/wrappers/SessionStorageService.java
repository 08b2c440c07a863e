/*
 * Keeps SSH-related sessions alive in an Android bound service. Terminal, SFTP, port-forwarding,
 * exec and host-chain sessions are stored in int-keyed SparseArrays, while creating and tearing
 * them down is handed to helpers reached through the SessionManager singleton. Clients bind and
 * call getService() on the binder; the save* methods, which implement SessionStorageListener,
 * store sessions and refresh the foreground notification. A network callback records the current
 * network, stamps it on new terminal sessions and closes sessions when that network is lost.
 * EventBus timer events can disconnect everything after a timeout, and an unbind with no live
 * sessions schedules stopSelf.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.utils.RaceLogUtils;
import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.sessions.events.BackgroundTimerStartEvent;
import com.server.auditor.ssh.client.sessions.events.BackgroundTimerStopEvent;
import com.server.auditor.ssh.client.sessions.storage.SessionStorageListener;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.session.terminal.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationHelper;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;
import com.server.auditor.ssh.client.terminal.config.TerminalSessionOptions;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.BaseConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import terminal.emulator.core.session.TerminalSession;
import terminal.core.model.sessions.info.types.SessionType;

public class SessionStorageService extends Service implements SessionStorageListener {

    /**
     * Intent action handled in onStartCommand; the target terminal session id travels in
     * EXTRA_CONNECTION_ID_CLOSE as a long.
     */
    public static final String ACTION_CLOSE_CHOSEN_CONNECTION = "action_close_chosen_connection";
    public static final String EXTRA_CONNECTION_ID_CLOSE = "connection_close_item";

    /**
     * Intent action that closes a port-forwarding rule, read with the same id extra as the
     * terminal close action.
     */
    public static final String ACTION_CLOSE_PF_RULE = "action_close_port_forwarding_rule";

    /**
     * Preference key read with a default of true, so notifications stay on until the preference is
     * explicitly set to false.
     */
    public static final String NOTIFICATION_ENABLED_KEY = "notification";
    public static final String EXPANDED_NOTIFICATIONS_ENABLED_KEY = "expanded_notifications";

    /**
     * Wake lock timeout in milliseconds: 1,000,000,000 ms is 1,000,000 s, about 277.8 hours or
     * roughly 11.6 days, after which the system drops the lock even if it is never released.
     */
    private static final long WAKE_ACQUIRE = 1000_000_000L;
    public static final String TAG_WAKE_LOCK = "Termius:wake_lock";

    /**
     * One binder per service instance; every bound client gets this same object and reaches the
     * service through getService().
     */
    private final SessionStorageServiceBinder mBinder = new SessionStorageServiceBinder();
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Keyed by session id narrowed to int; each holder pairs an ActiveConnection with its
     * TerminalSession, and either half can be set first.
     */
    final SparseArray<TerminalConnectionHolder> mTerminalSessions = new SparseArray<>();
    final SparseArray<FileSystemSession> mLibTermiusSftpSessions = new SparseArray<>();
    final SparseArray<ExecSession> execSessions = new SparseArray<>();
    final SparseArray<PortForwardingSession> mPortForwardedSessions = new SparseArray<>();
    final SparseArray<HostChainSession> mHostChainSessions = new SparseArray<>();

    /**
     * Snippet results are only stored and read here, by id; nothing in this class removes them.
     */
    private final SparseArray<SnippetExecutionResult> mSnippetExecutionResults = new SparseArray<>();

    /**
     * Non-null while a background disconnect countdown exists; startBackgroundTimer uses it to
     * avoid starting a second timer.
     */
    private CountDownTimer mCountDownTimer;

    NotificationHelper mNotificationHelper;
    private Handler mHandler;
    private AppPreferences mSharedPreferences;
    /**
     * Delayed stopSelf task posted by onUnbind; kept so a later bind or cancelPendingStop can
     * remove it before it runs.
     */
    private Runnable pendingStop = null;
    private PowerManager.WakeLock mWakeLock = null;
    final LibTermiusInfoActivityController mInfoActivityController = new LibTermiusInfoActivityController();
    private SshAgentStorage mSshAgentStorage;
    /**
     * String form of the most recently available Network, or empty once that network is lost; new
     * terminal sessions are tagged with it.
     */
    private String availableNetwork = "";

    private ConnectivityManager mConnectivityManager;

    /**
     * Returns -1 when the extra is missing, which callers treat as no id to close.
     */
    protected long getExtraId(Intent intent) {
        return intent.getLongExtra(EXTRA_CONNECTION_ID_CLOSE, -1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it, so a null intent here is only guarded against.
        super.onStartCommand(intent, flags, startId);
        long id;
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (ACTION_CLOSE_CHOSEN_CONNECTION.equals(intent.getAction())) {
                id = getExtraId(intent);
                if (id != -1) {
                    // The long id is narrowed to int because session maps are keyed by int; an
                    // extra of 5 closes terminal session 5.
                    disconnectSession(SessionType.Terminal, (int) id);
                }
            } else if (ACTION_CLOSE_PF_RULE.equals(intent.getAction())) {
                id = getExtraId(intent);
                if (id != -1) {
                    // Port-forwarding rules are stored as Background sessions, so this reaches
                    // disconnectPFRule rather than a terminal teardown.
                    disconnectSession(SessionType.Background, (int) id);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Routes a close request to the matching helper; SFTP closes are flagged as user actions, and
     * any type not listed is ignored.
     */
    private void disconnectSession(SessionType type, int id) {
        switch (type) {
            case Terminal:
                disconnectTerminalSession(id);
                break;
            case FileSystem:
                disconnectSftpSession(id, true);
                break;
            case Background:
                disconnectPFRule(id);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new client arriving within the unbind grace period cancels the scheduled stop so the
        // service keeps running.
        if (pendingStop != null) {
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only schedules shutdown when no terminal, SFTP or port-forwarding session remains; exec
        // and host-chain sessions are not counted.
        if (!isSessionsExisted()) {
            if (pendingStop != null) {
                // Removes any earlier pending stop first so only one delayed stopSelf is queued at
                // a time.
                mHandler.removeCallbacks(pendingStop);
            }

            // Stop the service shortly after the last client unbinds while no session is alive.
            pendingStop = () -> stopSelf();

            // 10_000 ms gives a ten second window for a client to bind again before the service
            // stops.
            mHandler.postDelayed(pendingStop, 10_000);
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread running onCreate, which for a Service is the main thread, so
        // delayed stops run there.
        mHandler = new Handler();
        mConnectivityManager = (ConnectivityManager)
                TermiusApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Remembers the newest network so sessions created afterwards can be matched
                // against it on loss.
                availableNetwork = network.toString();
                super.onAvailable(network);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
            }

            @Override
            public void onLost(Network network) {
                // Clears the remembered network only if the lost one is the same, so losing an
                // older network leaves the current value intact.
                if (availableNetwork.equals(network.toString())) {
                    availableNetwork = "";
                }
                // Sessions are torn down for the lost network's id whether or not it was the
                // remembered one.
                onLostNetwork(network.toString());
                super.onLost(network);
            }
        };

        // A builder with no added constraints; the callback then hears about networks matching the
        // default request.
        final NetworkRequest request = new NetworkRequest.Builder().build();
        mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);

        // Must be set before any notification update, since both updateNotification overloads read
        // it first.
        mSharedPreferences = AppPreferences2.getInstance().getPreferences();
        mNotificationHelper = new NotificationHelper(getApplicationContext());
        initSshAgentStorage();
        // Registration makes the @Subscribe timer methods receive background timer events until
        // onDestroy unregisters.
        EventBus.getInstance().register(this);

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK);
        }

        if (mWakeLock != null) {
            // Acquired with a timeout, so the lock expires by itself if onDestroy never runs.
            mWakeLock.acquire(WAKE_ACQUIRE);
        }
    }

    private void initSshAgentStorage() {
        SshAgentStorageObserver observer = new SshAgentStorageObserver() {
            @Override
            public void onStateChanged(int eventType) {
                String log = "--- SshAgentStorageObserver onStateChanged eventType " + eventType;
            }
        };
        // The agent storage lives as long as the service and is disposed and nulled in onDestroy.
        mSshAgentStorage = new SshAgentStorage(observer);
    }

    @Override
    public void onDestroy() {

        // The network callback is unregistered first so no session teardown starts from a network
        // event while the service shuts down.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        super.onDestroy();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // Runs before the sessions are disconnected, so the maps still hold entries and the
        // notification is built with the current counts.
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);
        disconnectAllSession();
        // Drops SessionManager's reference to this service's binder so later callers do not reach
        // a destroyed instance.
        SessionManager.getInstance().clearSessionStorageServiceBinder();
        EventBus.getInstance().unregister(this);

        if (mSshAgentStorage != null) {
            mSshAgentStorage.dispose();
            mSshAgentStorage = null;
        }
    }

    @Subscribe
    public void startBackgroundTimer(BackgroundTimerStartEvent event) {
        // A negative timeout means no background timer is wanted; zero still starts one.
        if (event.timeoutMillis < 0) {
            return;
        }
        boolean isLocalSessionsNotExisted;
        // Only terminal and port-forwarding sessions count here; SFTP sessions alone do not start
        // a background countdown.
        isLocalSessionsNotExisted = mTerminalSessions.size() == 0 && mPortForwardedSessions.size() == 0;
        if (!isLocalSessionsNotExisted && mCountDownTimer == null) {
            // Interval equals total time, so the timer effectively fires once: with a timeout of
            // 60000 every session is disconnected after 60 s unless a stop event arrives first.
            mCountDownTimer = new CountDownTimer(event.timeoutMillis, event.timeoutMillis) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // mCountDownTimer is not reset here, so until a stop event clears it, further
                    // start events leave the finished timer in place.
                    disconnectAllSession();
                }
            };

            mCountDownTimer.start();
        }
    }

    @Subscribe
    public void stopBackgroundTimer(BackgroundTimerStopEvent event) {
        // Cancelling and nulling lets the next start event create a fresh timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Each helper receives the network id so it can close only the sessions tagged with that
     * network.
     */
    public void onLostNetwork(String networkId) {
        closeAllRemoteTerminalSessions(networkId);
        disconnectAllSftpSessions(networkId);
        disconnectAllPFRules(networkId);
    }

    public void openNotification() {
        // Promotes the service to foreground only when notifications are enabled and at least one
        // counted session exists.
        if (mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) {
            if (isSessionsExisted()) {
                startForeground(NotificationHelper.NOTIFICATION_ID, mNotificationHelper.buildNotification(NotificationType.NOTIFICATION_NONE,
                        mTerminalSessions.size(), mLibTermiusSftpSessions.size(), mPortForwardedSessions.size()));
            }
        }
    }

    public void closeNotification() {
        // Passing true also removes the notification tied to the foreground state before the
        // helper cancels its own.
        stopForeground(true);
        mNotificationHelper.cancelNotification();
    }

    public void updateActiveConnection(int positionAdapter, ActiveConnection activeConnection) {
        // Looks up by adapter position used as the terminal session key; unknown positions are
        // ignored rather than creating a holder.
        final TerminalConnectionHolder connectionHolder = mTerminalSessions.get(positionAdapter);
        if (connectionHolder != null) {
            connectionHolder.setActiveConnection(activeConnection);
            mTerminalSessions.put(positionAdapter, connectionHolder);
        }
    }

    /**
     * Reserves the slot with the connection before any TerminalSession exists; saveTerminalSession
     * later fills the same holder.
     */
    public void allocateTerminalSessionId(int id, ActiveConnection activeConnection) {
        final TerminalConnectionHolder connectionHolder = new TerminalConnectionHolder();
        connectionHolder.setActiveConnection(activeConnection);
        mTerminalSessions.put(id, connectionHolder);
    }

    @Override
    public void saveTerminalSession(long terminalSessionId, TerminalSession newSession, boolean startService) {
        // Reuses the holder made by allocateTerminalSessionId when present, otherwise creates one
        // so the session is never dropped.
        TerminalConnectionHolder sessionHolder = mTerminalSessions.get((int) terminalSessionId);
        if (sessionHolder == null) {
            sessionHolder = new TerminalConnectionHolder();
            mTerminalSessions.put((int) terminalSessionId, sessionHolder);
        }
        // Tags the session with the current network so onLostNetwork can close it when that
        // network goes away.
        newSession.setNetwork(availableNetwork);
        sessionHolder.setTerminalSession(newSession);
        RaceLogUtils.log(SessionManager.getInstance().getRaceLogger(),
                "SessionStorageService",
                String.format("put session id %d in %s", terminalSessionId,
                        SessionManager.getInstance().getSessionStorageServiceString()));

        // Only refreshes the notification when the caller asks; the connection list is notified
        // either way.
        if (startService) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
        }

        SessionManager.getInstance().terminalSessionHelper.notifyConnectionsChanged();
    }

    /**
     * Stored without touching the notification, because host-chain sessions are not part of the
     * notification counts.
     */
    public void saveHostChainSession(long limitHostListId, HostChainSession hostChainSession) {
        mHostChainSessions.put((int) limitHostListId, hostChainSession);
    }

    @Override
    public void saveLibTermiusSftpSession(long sftpSessionId, FileSystemSession libTermiusSftpSession) {
        mLibTermiusSftpSessions.put((int) sftpSessionId, libTermiusSftpSession);
        // Refreshes the foreground notification so the SFTP count includes the new session.
        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    @Override
    public void savePFSession(long id, PortForwardingSession portForwardingSession) {
        mPortForwardedSessions.put((int) id, portForwardingSession);
        updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        // Tells listeners of the port-forwarding helper that the set of rules changed, after the
        // map is updated.
        SessionManager.getInstance().portForwardingSessionHelper.notifyConnectionsChanged();
    }

    @Override
    public void saveExecSession(long execSessionId, ExecSession execSession) {
        // Exec sessions are stored silently; they do not affect notifications or the
        // stop-on-unbind check.
        execSessions.put((int) execSessionId, execSession);
    }

    public ActiveConnection getActiveConnection(int id) {
        // Returns null both when no holder exists for the id and when the holder has no connection
        // yet.
        final TerminalConnectionHolder sessionHolder = mTerminalSessions.get(id, null);
        ActiveConnection activeConnection = null;
        if (sessionHolder != null) {
            activeConnection = sessionHolder.getActiveConnection();
        }
        return activeConnection;
    }

    public TerminalSession getTerminalSession(long id) {
        // Returns null until saveTerminalSession has attached a session, even if a connection was
        // allocated for the id.
        final TerminalConnectionHolder sessionHolder = mTerminalSessions.get((int) id);
        TerminalSession session = null;
        if (sessionHolder != null && sessionHolder.getTerminalSession() != null) {
            session = sessionHolder.getTerminalSession();
        }
        return session;
    }

    public TerminalConnectionHolder getTerminalConnectionHolder(int id) {
        return mTerminalSessions.get(id, null);
    }

    public List<Integer> getTerminalSessionIds() {
        return SessionManager.getInstance().terminalSessionHelper.getTerminalSessionIds();
    }

    public FileSystemSession getLibTermiusSftpSession(long id) {
        return mLibTermiusSftpSessions.get((int) id);
    }

    public void closeHostChainSession(int id) {
        SessionManager.getInstance().hostChainSessionHelper.closeHostChainSession(id);
    }

    public void disconnectSftpSession(long id, boolean isUserAction) {
        SessionManager.getInstance().sftpSessionHelper.disconnectSftpSession(id, isUserAction);
    }

    public void disconnectPFRule(long id) {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectPortForwardingSession(id);
    }

    public List<Integer> getPFRulesIds() {
        return SessionManager.getInstance().portForwardingSessionHelper.getPFRulesIds();
    }

    public List<Integer> getSftpSessionIds() {
        return  SessionManager.getInstance().sftpSessionHelper.getSftpSessionIds();
    }

    public HostChainSession getHostChainSession(int id) {
        return mHostChainSessions.get(id, null);
    }

    public PortForwardingSession getBackgroundSession(long id) {
        return mPortForwardedSessions.get((int) id);
    }

    public void createTerminalSession(Connection connection,
                                      TerminalSessionOptions options,
                                      int id,
                                      SessionCallback callback,
                                      boolean setDefaultSize,
                                      boolean isHotKeySwitchingSession) {
        // Creation is asynchronous in the helper; the session is stored later through
        // saveTerminalSession, while the analytics event is recorded right away.
        SessionManager.getInstance().terminalSessionHelper.createTerminalSession(connection,
                options, id, callback, setDefaultSize, isHotKeySwitchingSession);
        Analytics.getInstance().trackTerminalSessionCreated(connection, isHotKeySwitchingSession);
    }

    public void createHostChainSession(List<Host> list,
                                       LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest) {
        SessionManager.getInstance().hostChainSessionHelper.createHostChainSession(list, infoActivityRequest);
    }

    public void createSftpSession(Connection connection,
                                      int id,
                                      SessionCallback callback) {
        SessionManager.getInstance().sftpSessionHelper.createSftpSession(connection, id, callback);
    }

    public void createPortForwardingSession(Connection connection,
                                            IPFRule rule,
                                            long localId) {
        SessionManager.getInstance().portForwardingSessionHelper.createPortForwardingSession(connection, rule,
                localId);
    }

    public void createExecSession(Connection connection,
                                  ExecCommand execCommand,
                                  SessionCallback sessionCallback,
                                  KeepAliveSettings keepAliveSettings,
                                  boolean isSnippetExecution) {
        // Unlike the other create methods, the exec id comes from SessionManager's counter rather
        // than from the caller.
        int id = SessionManager.getInstance().allocateNextExecSessionId();
        SessionManager.getInstance().execSessionHelper.createExecSession(connection, execCommand, id,
                sessionCallback, keepAliveSettings, isSnippetExecution);
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        return SessionManager.getInstance().terminalSessionHelper.getActiveTerminalConnection();
    }

    /**
     * Package-private hook that removes a scheduled stop without binding, for callers in the same
     * package.
     */
    void cancelPendingStop() {
        if (pendingStop != null) {
            mHandler.removeCallbacks(pendingStop);
            pendingStop = null;
        }
    }

    public TerminalSessionHelper getTerminalSessionHelper() {
        return SessionManager.getInstance().terminalSessionHelper;
    }

    public ExecSessionHelper getExecSessionHelper() {
        return SessionManager.getInstance().execSessionHelper;
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    public SnippetExecutionResult getSnippetExecutionResult(int id) {
        return mSnippetExecutionResults.get(id, null);
    }

    public void putSnippetExecutionResult(int id, SnippetExecutionResult snippetExecutionResult) {
        mSnippetExecutionResults.put(id, snippetExecutionResult);
    }

    public SshAgentStorage getSshAgentStorage() {
        return mSshAgentStorage;
    }

    public void closeAllRemoteTerminalSessions(String networkId) {
        SessionManager.getInstance().terminalSessionHelper.closeAllRemoteTerminalSessions(networkId);
    }

    public void disconnectTerminalSession(int id) {
        SessionManager.getInstance().terminalSessionHelper.disconnectTerminalSession(id);
    }

    public void disconnectTerminalSession(Connection connection) {
        SessionManager.getInstance().terminalSessionHelper.disconnectTerminalSession(connection);
    }

    public void disconnectAllTerminalSessions() {
        SessionManager.getInstance().terminalSessionHelper.disconnectAllTerminalSessions();
    }

    public void disconnectAllSftpSessions(String networkId) {
        SessionManager.getInstance().sftpSessionHelper.disconnectAllSftpSessions(networkId);
    }

    public void disconnectAllSftpSessions() {
        // Delegates with an empty network id; the helper decides which sessions that covers.
        final String networkId = "";
        this.disconnectAllSftpSessions(networkId);
    }

    public void disconnectAllPFRules(String networkId) {
        SessionManager.getInstance().portForwardingSessionHelper.disconnectAllPFRules(networkId);
    }

    public void disconnectAllPFRules() {
        final String networkId = "";
        this.disconnectAllPFRules(networkId);
    }

    /**
     * Closes terminal, SFTP and port-forwarding sessions in that order; exec and host-chain
     * sessions are not touched here.
     */
    public void disconnectAllSession() {
        disconnectAllTerminalSessions();
        disconnectAllSftpSessions();
        disconnectAllPFRules();
    }

    /**
     * Defines live for notifications and shutdown: any terminal, SFTP or port-forwarding entry,
     * ignoring exec and host-chain maps.
     */
    private boolean isSessionsExisted() {
        return mTerminalSessions.size() != 0 ||
                mLibTermiusSftpSessions.size() != 0 ||
                mPortForwardedSessions.size() != 0;
    }

    public void updateNotification(NotificationType typeNotification) {
        // With notifications turned off nothing changes, not even a running foreground state.
        if (!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) return;
        if (!isSessionsExisted()) {
            // stopForeground may throw when the service was never in the foreground; that case is
            // ignored so the notification is still cancelled.
            try {
                stopForeground(true);
            } catch (Exception e) {
                // Ignore
            }
            mNotificationHelper.cancelNotification();
            return;
        }

        // The notification shows three counts; with 2 terminals, 1 SFTP and 0 rules it is built
        // from 2, 1 and 0 under the given type.
        startForeground(NotificationHelper.NOTIFICATION_ID, mNotificationHelper.buildNotification(typeNotification,
                mTerminalSessions.size(), mLibTermiusSftpSessions.size(), mPortForwardedSessions.size()));
    }

    /**
     * Treats position as a terminal session id and shows a notification for that connection, if
     * any.
     */
    public void updateNotification(int position) {
        if (!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) return;
        if (!this.isSessionsExisted()) {
            stopForeground(true);
            mNotificationHelper.cancelNotification();
            return;
        }

        BaseConnection connection;
        connection = getActiveConnection(position);
        int osModelType;
        if (connection != null) {
            // The OS model type is passed as its enum ordinal, so reordering that enum changes the
            // value the helper receives.
            osModelType = connection.getOsModelType().ordinal();
            mNotificationHelper.showConnectionNotification(connection,
                    position, osModelType);
        }
    }

    /**
     * Gives in-process clients direct access to the running service instance through the binder
     * returned by onBind.
     */
    public class SessionStorageServiceBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
}
