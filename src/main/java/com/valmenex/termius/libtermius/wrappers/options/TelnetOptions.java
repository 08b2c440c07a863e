/*
 * Supplies fixed settings for one telnet connection and relays the connection's connect, data,
 * disconnect and error events to a single optional TelnetChannelCallback. Host, port, credentials
 * and terminal type are set once in the constructor. Address type 0, no environment variables,
 * local echo on and an 80x24 pty are returned as constants. The callback can be set or replaced at
 * any time, and each event method does nothing while it is null, so events that arrive before a
 * callback is set are dropped.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.TelnetClient;

import java.util.Map;

public final class TelnetOptions implements TelnetClient.ITelnetOptions {

    /**
     * Not set by the constructor, so it stays null until setTelnetChannelCallback is called.
     */
    private TelnetChannelCallback telnetChannelCallback;

    private final String username;
    private final String password;
    private final String host;
    private final int port;
    private final String terminalType;

    public TelnetOptions(final String username, final String password,
            final String host, int port, final String terminalType) {
        this.username = username;
        this.password = password;
        this.host = host;
        this.port = port;
        this.terminalType = terminalType;
    }

    @Override
    public int getAddressType() {
        return 0;
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
        // Returns null, not an empty map.
        return null;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public boolean getLocalEcho() {
        return true;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public PtyOptions getPtyOptions() {
        // A new PtyOptions is built on every call with 80 columns and 24 rows; only the terminal
        // type comes from the constructor.
        PtyOptions options = new PtyOptions(terminalType, 80, 24);
        return options;
    }

    public final TelnetChannelCallback getTelnetChannelCallback() {
        return telnetChannelCallback;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void onConnect() {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onConnect();
        }
    }

    @Override
    public void onData(byte[] data) {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onData(data);
        }
    }

    @Override
    public void onDisconnect() {
        if (telnetChannelCallback != null) {
            telnetChannelCallback.onDisconnect();
        }
    }

    @Override
    public void onError(int i, int i2, String s) {
        if (telnetChannelCallback != null) {
            // The two ints and the string are forwarded unchanged; their meaning is left to the
            // callback.
            telnetChannelCallback.onError(i, i2, s);
        }
    }

    public final void setTelnetChannelCallback(final TelnetChannelCallback telnetChannelCallback) {
        this.telnetChannelCallback = telnetChannelCallback;
    }

}
