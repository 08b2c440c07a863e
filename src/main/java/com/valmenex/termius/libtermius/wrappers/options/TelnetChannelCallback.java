package com.valmenex.termius.libtermius.wrappers.options;

/** Events of a telnet connection, relayed by TelnetOptions to the session's channel. */
public interface TelnetChannelCallback {
    void onConnect();

    void onData(byte[] data);

    void onDisconnect();

    void onError(int errorType, int errorCode, String message);
}
