/*
 * Runs one command over its own SSH client. The constructor queues the command, and run() installs
 * the state callbacks and connects. Once connected, the client runs the queue and asks for
 * metadata, and that answer closes the session and reports success. A failure disposes the client
 * and reports the exception through the same listener.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.Collections;

/**
 * One command run on its own SSH connection, without a terminal: connects, runs the command on an
 * exec channel and closes again.
 */
public class ExecSession {

    public interface OnExecFinishedListener {
        void onExecFinished(ExecSession session);

        void onExecFailed(ExecSession session, Exception e);
    }

    private final LibTermiusSshClient mClient;
    private final ExecCommand mCommand;

    public ExecSession(SshOptions sshOptions, ExecCommand command) {
        mClient = new LibTermiusSshClient(sshOptions);
        mCommand = command;
        // The queue is an immutable single-element list, so this session only ever runs the
        // command it was built with.
        mClient.setExecCommandsQueue(Collections.singletonList(command));
    }

    public ExecCommand getCommand() {
        return mCommand;
    }

    /**
     * The state listener is installed before connect() so that no state change of the new
     * connection happens without it.
     */
    public void run(final OnExecFinishedListener listener) {
        mClient.setOnClientStateChangedListener(new OnClientStateChangedListener() {
            @Override
            public void onConnected() {
                mClient.runExecCommands();
                // the client's worker runs its requests in order: this answer comes after the command
                mClient.requestMetaData(() -> {
                    // The session is closed before the listener hears of success. disconnect()
                    // swallows close errors, so onExecFinished is still reached.
                    disconnect();
                    listener.onExecFinished(ExecSession.this);
                });
            }

            @Override
            public void onDisconnected() {
                mClient.dispose();
            }

            @Override
            public void onFailed(Exception e) {
                // A failure disposes the client directly instead of going through disconnect(),
                // then hands the exception to the listener.
                mClient.dispose();
                listener.onExecFailed(ExecSession.this, e);
            }
        });
        mClient.connect();
    }

    /**
     * Exceptions from close are dropped, so callers, including the finish path in run, never see
     * them.
     */
    public void disconnect() {
        try {
            mClient.close();
        } catch (Exception ignored) {
        }
    }
}
