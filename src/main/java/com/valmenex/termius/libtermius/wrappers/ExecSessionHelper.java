/*
 * Builds SSH options for a one-off command, stores the resulting ExecSession in the session
 * storage under the caller's id and runs it. On finish or failure the storage entry is removed
 * again and the optional SessionCallback is told. Nothing happens when the storage service is
 * unbound or the connection fails validation, and in those cases the callback is never called.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.terminal.keepalive.KeepAliveSettings;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * Runs single commands on hosts without a terminal (see ExecSession).
 */
public final class ExecSessionHelper extends SessionHelper<ExecSession> {

    public void createExecSession(Connection connection, ExecCommand execCommand, final int id,
                                  final SessionCallback<ExecSession> callback,
                                  KeepAliveSettings keepAliveSettings, boolean isSnippetExecution) {
        final SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        // Without a bound storage service the request is dropped silently; nothing is saved and no
        // callback fires.
        if (storage == null) {
            return;
        }
        final SshOptions sshOptions = new SshOptions(connection, null, storage.getInfoActivityController(),
                id, true, isSnippetExecution);
        if (!validateLibTermiusConnection(connection, sshOptions)) {
            return;
        }
        // Keep-alive values are copied only when settings are given; otherwise the options stay as
        // constructed.
        if (keepAliveSettings != null) {
            sshOptions.setKeepAliveInterval(keepAliveSettings.getInterval());
            sshOptions.setKeepAliveWantReply(keepAliveSettings.getWantReply());
        }
        ExecSession session = new ExecSession(sshOptions, execCommand);
        // Saved before run so the session can be found in storage while it is still connecting.
        storage.saveExecSession(id, session);
        session.run(new ExecSession.OnExecFinishedListener() {
            @Override
            public void onExecFinished(ExecSession session) {
                sshOptions.unlock();
                storage.execSessions.remove(id);
                if (callback != null) {
                    // By the time this runs, ExecSession has already closed the connection, so a
                    // finished command is reported as a connect immediately followed by a
                    // disconnect.
                    callback.onSessionConnected(session);
                    callback.onSessionDisconnected(session);
                }
            }

            @Override
            public void onExecFailed(ExecSession session, Exception e) {
                sshOptions.onFailed(e.getMessage());
                storage.execSessions.remove(id);
                if (callback != null) {
                    // The callback receives only the fixed value 1, not the exception; the message
                    // goes to the SshOptions failure handling above.
                    callback.onSessionConnectFailed(1);
                }
            }
        });
    }
}
