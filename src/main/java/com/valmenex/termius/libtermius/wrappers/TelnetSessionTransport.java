/*
 * Adapts a Telnet client to the session-transport interface. The constructor installs a channel
 * callback on the options before building the client from them, so the client's connect, data,
 * disconnect and error events come back through that callback. Incoming bytes go to whatever
 * output stream was last set, and outgoing writes go straight to the client. Connection changes
 * reach listeners through the base class's notify methods.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.termius.libtermius.TelnetClient;
import com.valmenex.termius.libtermius.wrappers.options.TelnetChannelCallback;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import core.terminal.engine.transport.api.base.SessionTransport;
import core.terminal.engine.transport.api.base.TransportLogger;
import core.terminal.engine.transport.api.types.OsType;
import core.terminal.engine.transport.api.types.TransportType;
import core.terminal.engine.transport.api.types.TerminalSessionType;

/**
 * A terminal session transport over Telnet: the client's events come back through the options'
 * channel callback.
 */
public class TelnetSessionTransport extends SessionTransport {

    private final TelnetClient mClient;
    private final TransportLogger mLogger = new TransportLogger();
    /**
     * Read once per incoming chunk in onData; while it is null, received data is dropped rather
     * than buffered.
     */
    private volatile OutputStream mOutputStream;
    /**
     * Set on connect and cleared on the first disconnect, so a repeated disconnect event, or one
     * with no connect before it, notifies listeners at most once.
     */
    private volatile boolean mConnected;

    public TelnetSessionTransport(TelnetOptions options) {
        super(TransportType.TELNET);
        // The callback is attached to the options before TelnetClient is constructed from them
        // below, so the client is built with it already in place.
        options.setTelnetChannelCallback(new TelnetChannelCallback() {
            @Override
            public void onConnect() {
                mConnected = true;
                mLogger.log("Connected to " + options.getHost() + " port " + options.getPort());
                notifyOnConnected();
            }

            @Override
            public void onData(byte[] data) {
                // The field is copied to a local so the null check and the write use the same
                // stream, even if setOutputStream runs in between.
                OutputStream out = mOutputStream;
                if (out != null) {
                    // A failed write is only logged: the connection stays up and later chunks are
                    // still written.
                    try {
                        out.write(data, 0, data.length);
                    } catch (Exception e) {
                        mLogger.log("Output failed: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onDisconnect() {
                if (mConnected) {
                    mConnected = false;
                    notifyOnDisconnected();
                }
            }

            @Override
            public void onError(int errorType, int errorCode, String message) {
                mLogger.log("Telnet error: " + message);
                // Only connect-phase errors become a failure notification; every other error type
                // is just logged.
                if (errorType == TelnetClient.ERROR_CONNECT) {
                    notifyOnFail(new Exception(message));
                }
            }
        });
        mClient = new TelnetClient(options);
    }

    @Override
    public void connect() {
        mClient.connect();
    }

    @Override
    public void disconnect() {
        mClient.disconnect();
    }

    @Override
    public void dispose() {
    }

    @Override
    public TransportLogger getLogger() {
        return mLogger;
    }

    @Override
    public OsType getOSType() {
        return OsType.Unknown;
    }

    @Override
    public List<String> getHistoryCommands() {
        return Collections.emptyList();
    }

    @Override
    public boolean isConnected() {
        return mClient.isConnected();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType) {
    }

    @Override
    protected boolean resizeImpl(int columns, int rows, int widthPixels, int heightPixels) {
        // the Telnet options keep the window size they offered when connecting
        return true;
    }

    @Override
    public void setOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    @Override
    public void write(byte[] data) {
        mClient.write(data);
    }
}
