/*
 * Holds one terminal tab's active connection and its terminal session in two fields set
 * separately, so either can be read as null until its setter runs. Nothing ties the two together
 * or checks that they belong to each other.
 */
package com.server.auditor.ssh.client.session.terminal;

import com.server.auditor.ssh.client.models.ActiveConnection;

import terminal.emulator.core.session.TerminalSession;

/**
 * One terminal tab's connection and, once it is created, its session.
 */
public class TerminalConnectionHolder {

    private ActiveConnection mActiveConnection;
    private TerminalSession mTerminalSession;

    public ActiveConnection getActiveConnection() {
        return mActiveConnection;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        mActiveConnection = activeConnection;
    }

    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        mTerminalSession = terminalSession;
    }

    /**
     * Reads the same field as getTerminalSession and getConnection, so all three getters see any
     * later setTerminalSession.
     */
    public TerminalSession getSession() {
        return mTerminalSession;
    }

    public TerminalSession getConnection() {
        return mTerminalSession;
    }
}
