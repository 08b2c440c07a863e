/*
 * A process-wide singleton reached through getInstance(). It binds SessionStorageService on first
 * need, queues callers' actions until the binder arrives, and forwards lookups and disconnects to
 * the service or to the helper for each kind of session. Each lookup reads mSessionStorageService
 * once into a local and returns null while the service is unbound. Terminal and exec session ids
 * come from synchronized counters.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.terminal.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import terminal.emulator.core.session.TerminalSession;

/**
 * The hub of the open sessions: holds the bound session service, where the sessions live, and the
 * helpers that open and close each kind of session.
 */
public final class SessionManager {

    private static SessionManager sInstance;

    /**
     * Public and volatile because the helpers read it directly. It is null until
     * onServiceConnected and becomes null again when the service disconnects.
     */
    public volatile SessionStorageService mSessionStorageService;

    public final TerminalSessionHelper terminalSessionHelper = new TerminalSessionHelper();
    public final SftpSessionHelper sftpSessionHelper = new SftpSessionHelper();
    public final PortForwardingSessionHelper portForwardingSessionHelper = new PortForwardingSessionHelper();
    public final HostChainSessionHelper hostChainSessionHelper = new HostChainSessionHelper();
    public final ExecSessionHelper execSessionHelper = new ExecSessionHelper();

    private final Logger mRaceLogger = Logger.getLogger("SessionStorage");
    /**
     * Actions waiting for the first binding; they are run and cleared in onServiceConnected.
     */
    private final List<Runnable> mPendingOnBound = new ArrayList<>();
    /**
     * True between bindService and onServiceConnected, so repeated bind requests only queue their
     * action instead of binding again.
     */
    private boolean mBinding;
    /**
     * Both counters start at 1 and are only ever incremented in this class.
     */
    private int mNextTerminalSessionId = 1;
    private int mNextExecSessionId = 1;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mSessionStorageService = ((SessionStorageService.SessionStorageServiceBinder) binder).getService();
            mBinding = false;
            // The actions run from a snapshot taken before the list is cleared, so the loop does
            // not iterate the list it empties.
            List<Runnable> pending = new ArrayList<>(mPendingOnBound);
            mPendingOnBound.clear();
            for (Runnable runnable : pending) {
                runnable.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Pending actions are kept here; they run after the next successful bind.
            clearSessionStorageServiceBinder();
        }
    };

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls still share
     * one object.
     */
    public static synchronized SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    /**
     * Starts and binds the session service if it is not bound yet; then runs the action on the
     * main thread.
     */
    public void bindSessionStorageService(Context context, Runnable onBound) {
        // When already bound, the action runs at once on the calling thread and nothing is queued.
        if (mSessionStorageService != null) {
            onBound.run();
            return;
        }
        mPendingOnBound.add(onBound);
        if (!mBinding) {
            mBinding = true;
            // The application context is used so the binding is not tied to the lifetime of the
            // caller's component.
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, SessionStorageService.class);
            // Starting the service as well as binding it keeps it running under Android's
            // started-service rules after the binding is dropped.
            appContext.startService(intent);
            appContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void clearSessionStorageServiceBinder() {
        mSessionStorageService = null;
        // Resetting mBinding lets the next bindSessionStorageService call bind again.
        mBinding = false;
    }

    public Logger getRaceLogger() {
        return mRaceLogger;
    }

    public String getSessionStorageServiceString() {
        // String.valueOf yields "null" while unbound instead of throwing.
        return String.valueOf(mSessionStorageService);
    }

    /**
     * synchronized so two callers never receive the same id; ids run 1, 2, 3 and so on.
     */
    public synchronized int allocateNextTerminalSessionId() {
        return mNextTerminalSessionId++;
    }

    public synchronized int allocateNextExecSessionId() {
        return mNextExecSessionId++;
    }

    public FileSystemSession getLibTermiusSftpSession(int id) {
        SessionStorageService storage = mSessionStorageService;
        return storage == null ? null : storage.getLibTermiusSftpSession(id);
    }

    public void closeHostChainSession(Integer id) {
        // The Integer may be null; then nothing is closed.
        if (id != null) {
            hostChainSessionHelper.closeHostChainSession(id);
        }
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        return terminalSessionHelper.getActiveTerminalConnection();
    }

    public ActiveConnection getActiveConnection(int id) {
        SessionStorageService storage = mSessionStorageService;
        return storage == null ? null : storage.getActiveConnection(id);
    }

    public TerminalConnectionHolder getTerminalConnectionHolder(int id) {
        SessionStorageService storage = mSessionStorageService;
        return storage == null ? null : storage.getTerminalConnectionHolder(id);
    }

    public TerminalSession getTerminalSession(int id) {
        SessionStorageService storage = mSessionStorageService;
        return storage == null ? null : storage.getTerminalSession(id);
    }

    public void disconnectTerminalSession(int id) {
        terminalSessionHelper.disconnectTerminalSession(id);
    }

    public void disconnectTerminalSession(Connection connection) {
        terminalSessionHelper.disconnectTerminalSession(connection);
    }

    public SnippetExecutionResult getSnippetExecutionResult(int id) {
        SessionStorageService storage = mSessionStorageService;
        return storage == null ? null : storage.getSnippetExecutionResult(id);
    }

    public List<Integer> getPFSessionsIds() {
        return portForwardingSessionHelper.getPFRulesIds();
    }

    public void disconnectPFSession(long id) {
        portForwardingSessionHelper.disconnectPortForwardingSession(id);
    }

    /**
     * Does nothing while the service is unbound.
     */
    public void disconnectAllSessions() {
        SessionStorageService storage = mSessionStorageService;
        if (storage != null) {
            storage.disconnectAllSession();
        }
    }
}
