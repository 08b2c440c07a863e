/*
 * Base for a session over one shared-core SessionTransport. connect clears the disconnect flag and
 * starts the transport, and disconnect sets the flag before stopping it. Subclasses call the
 * notify methods when the transport reports back. Those methods tell the listener and dispose the
 * transport after a disconnect or failure. A throw from the transport's connect goes to
 * onConnectProcessingFailed rather than to the caller.
 */
package shared.core.app.session.common.base;

import core.terminal.engine.session.api.state.listeners.OnSessionStateChangedListener;
import core.terminal.engine.transport.api.base.TransportLogger;
import shared.core.app.session.common.types.SessionType;
import shared.core.app.transport.common.base.SessionTransport;

/**
 * A session over one transport: connects and disconnects it, keeps a log and the network it was
 * opened on, and tells one listener about its state.
 */
public abstract class BaseSession<T extends SessionTransport> {

    private final SessionType mSessionType;
    /**
     * Each session has its own log, created with it and never replaced.
     */
    private final TransportLogger mSessionLogger = new TransportLogger();
    protected T mTransport;
    private OnSessionStateChangedListener mOnSessionStateChangedListener;
    /**
     * Volatile, so a flag set by disconnect on one thread is seen by isDisconnectStarted on
     * another.
     */
    private volatile boolean mDisconnectStarted;
    /**
     * Empty until setNetwork is called.
     */
    private String mNetwork = "";

    public BaseSession(SessionType sessionType, T transport) {
        mSessionType = sessionType;
        mTransport = transport;
    }

    public SessionType getSessionType() {
        return mSessionType;
    }

    public TransportLogger getSessionLogger() {
        return mSessionLogger;
    }

    public void setOnSessionStateChangedListener(OnSessionStateChangedListener listener) {
        mOnSessionStateChangedListener = listener;
    }

    public void connect() {
        // Reset first, so a session reconnected after a disconnect no longer reports that a
        // disconnect has started.
        mDisconnectStarted = false;
        try {
            mTransport.connect();
        } catch (Exception e) {
            // Only exceptions thrown synchronously by the transport's connect reach this hook, and
            // none is rethrown.
            onConnectProcessingFailed(e);
        }
    }

    public void disconnect() throws Exception {
        // Set before the transport call, so the flag is true even if the transport's disconnect
        // throws.
        mDisconnectStarted = true;
        mTransport.disconnect();
    }

    public boolean isDisconnectStarted() {
        return mDisconnectStarted;
    }

    public boolean isConnected() {
        return mTransport.isConnected();
    }

    public String getNetwork() {
        return mNetwork;
    }

    public void setNetwork(String network) {
        mNetwork = network;
    }

    protected void notifyOnConnect() {
        // The subclass hook runs before the listener, so the listener sees any state the hook has
        // set.
        onConnectProcessingSuccessful();
        if (mOnSessionStateChangedListener != null) {
            mOnSessionStateChangedListener.onConnect();
        }
    }

    protected void notifyOnDisconnect() {
        onDisconnectProcessingSuccessful();
        if (mOnSessionStateChangedListener != null) {
            mOnSessionStateChangedListener.onDisconnect();
        }
        // Disposed only after the listener returns, so the listener can still use the transport.
        mTransport.dispose();
    }

    protected void notifyFailed(Exception e) {
        if (mOnSessionStateChangedListener != null) {
            // No subclass hook runs here; the listener is told first, then the transport is
            // disposed.
            mOnSessionStateChangedListener.onFailed(e);
        }
        mTransport.dispose();
    }

    protected abstract void onConnectProcessingSuccessful();

    protected abstract void onDisconnectProcessingSuccessful();

    protected abstract void onConnectProcessingFailed(Exception e);
}
