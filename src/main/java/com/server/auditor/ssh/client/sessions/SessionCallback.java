package com.server.auditor.ssh.client.sessions;

/**
 * What the opener of a session hears back: the session once it is connected or closed, or the
 * code of a failed attempt.
 */
public interface SessionCallback<T> {

    void onSessionConnected(T session);

    void onSessionDisconnected(T session);

    void onSessionConnectFailed(int errorCode);
}
