package com.server.auditor.ssh.client.terminal.config;

/**
 * The terminal a new session asks the host for: its type and first size.
 */
public class TerminalSessionOptions {

    private final String mTerminalType;
    private final int mColumns;
    private final int mRows;

    public TerminalSessionOptions(String terminalType, int columns, int rows) {
        mTerminalType = terminalType;
        mColumns = columns;
        mRows = rows;
    }

    public String getTerminalType() {
        return mTerminalType;
    }

    public int getColumns() {
        return mColumns;
    }

    public int getRows() {
        return mRows;
    }
}
