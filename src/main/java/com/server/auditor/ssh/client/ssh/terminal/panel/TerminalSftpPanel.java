package com.server.auditor.ssh.client.ssh.terminal.panel;

/** The SFTP tab of the terminal screen as the terminal screen talks to it. */
public interface TerminalSftpPanel {
    void onSessionsChanged();

    void onHide();

    /** Opens the file in a terminal session with the given command; page 0 is the left panel, 1 the right. */
    void onSnippetChosen(String snippet, int page);

    boolean canScrollHorizontally(int direction);
}
