package com.server.auditor.ssh.client.sessions.snippets;

import terminal.emulator.core.session.TerminalSession;

/**
 * The outcome of a snippet run on one connection: the exit status its terminal reports, or the
 * code of a run that never started.
 */
public class SnippetExecutionResult {

    private final TerminalSession mSession;
    private final int mExitCode;

    public SnippetExecutionResult(TerminalSession session) {
        mSession = session;
        mExitCode = -1;
    }

    public SnippetExecutionResult(int exitCode) {
        mSession = null;
        mExitCode = exitCode;
    }

    /** -1 while the snippet still runs. */
    public int getExitCode() {
        return mSession != null ? mSession.getExitStatus() : mExitCode;
    }
}
