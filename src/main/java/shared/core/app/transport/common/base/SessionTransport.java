/*
 * Base for the transport under a file-system session, tagged with a SessionType and leaving
 * connect, disconnect, dispose and status to subclasses. It reports to a single listener through
 * the notify helpers, which do nothing while that listener is null. It has no metadata event, and
 * connect declares no checked exception.
 */
package shared.core.app.transport.common.base;

import core.terminal.engine.transport.api.base.TransportLogger;
import shared.core.app.session.common.types.SessionType;

/**
 * The connection under a file-system session: connects, disconnects and tells its session about
 * state changes.
 */
public abstract class SessionTransport {

    public interface OnSessionTransportStateChanged {
        void onConnected();

        void onDisconnected();

        void onFail(Exception e);
    }

    protected final SessionType mSessionType;
    /**
     * While this is null, events raised through the notify helpers are dropped.
     */
    protected OnSessionTransportStateChanged mOnSessionTransportStateChanged;

    public SessionTransport(SessionType sessionType) {
        mSessionType = sessionType;
    }

    /**
     * Declares no checked exception, so a subclass reports a failed connect through notifyOnFail
     * or an unchecked exception.
     */
    public abstract void connect();

    public abstract void disconnect() throws Exception;

    public abstract void dispose();

    public abstract boolean isConnected();

    public abstract TransportLogger getLogger();

    protected void notifyOnConnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception e) {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onFail(e);
        }
    }
}
