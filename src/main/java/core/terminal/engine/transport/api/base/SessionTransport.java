/*
 * Base for the transport under a terminal session. Subclasses implement connecting, disconnecting,
 * writing input, sending remote output to an OutputStream, resizing and OS detection, and report
 * progress through the notify helpers. One listener, set with setOnSessionTransportStateChanged,
 * receives those reports; the helpers drop events while no listener is set, so events raised
 * before it is set are lost.
 */
package core.terminal.engine.transport.api.base;

import core.terminal.engine.transport.api.types.OsType;
import core.terminal.engine.transport.api.types.TransportType;
import core.terminal.engine.transport.api.types.TerminalSessionType;

import java.io.OutputStream;
import java.util.List;

/**
 * The connection under a terminal session: connects, carries keystrokes out and remote output in,
 * and tells its session about state changes.
 */
public abstract class SessionTransport {

    /**
     * Callbacks a transport raises towards its session; onFail carries the exception the subclass
     * passed to notifyOnFail.
     */
    public interface OnSessionTransportStateChanged {
        void onConnected();

        void onMetadata();

        void onDisconnected();

        void onFail(Exception e);
    }

    protected final TransportType mTransportType;
    /**
     * Holds at most one listener: setting another replaces it, and setting null stops all reports.
     */
    protected OnSessionTransportStateChanged mOnSessionTransportStateChanged;

    public SessionTransport(TransportType transportType) {
        mTransportType = transportType;
    }

    public void setOnSessionTransportStateChanged(OnSessionTransportStateChanged listener) {
        mOnSessionTransportStateChanged = listener;
    }

    /**
     * connect and disconnect may throw checked exceptions, which reach the caller directly rather
     * than going through notifyOnFail.
     */
    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract void dispose();

    public abstract TransportLogger getLogger();

    public abstract OsType getOSType();

    public abstract List<String> getHistoryCommands();

    public abstract boolean isConnected();

    /**
     * Subclass hook for a change of session type between Interactive and Background.
     */
    protected abstract void onTerminalSessionTypeUpdate(TerminalSessionType sessionType);

    protected abstract boolean resizeImpl(int columns, int rows, int widthPixels, int heightPixels);

    public abstract void setOutputStream(OutputStream outputStream);

    public abstract void write(byte[] data);

    /**
     * Every notify helper checks the listener first, so a transport with no listener still runs
     * but reports nothing.
     */
    protected void notifyOnConnected() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnMetadata() {
        if (mOnSessionTransportStateChanged != null) {
            mOnSessionTransportStateChanged.onMetadata();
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

    /** Tells the remote side the terminal's new size; false if it could not be sent. */
    public boolean resize(int columns, int rows, int widthPixels, int heightPixels) {
        // Passes the values through unchanged, for example 80 columns by 24 rows, and returns
        // whatever the subclass answers.
        return resizeImpl(columns, rows, widthPixels, heightPixels);
    }
}
