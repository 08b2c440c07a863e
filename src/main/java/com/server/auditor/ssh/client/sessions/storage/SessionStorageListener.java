/*
 * Receives each session a creator makes, with one method per kind (terminal, SFTP file system,
 * port forwarding, exec), each filed under a long id.
 */
package com.server.auditor.ssh.client.sessions.storage;

import com.valmenex.termius.libtermius.wrappers.ExecSession;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

import terminal.emulator.core.session.TerminalSession;

/**
 * Where the session creators put the sessions they make, under their ids.
 */
public interface SessionStorageListener {

    /**
     * Only the terminal kind carries the startService flag, which is passed along with the
     * session.
     */
    void saveTerminalSession(long terminalSessionId, TerminalSession session, boolean startService);

    void saveLibTermiusSftpSession(long sftpSessionId, FileSystemSession session);

    void savePFSession(long id, PortForwardingSession session);

    void saveExecSession(long execSessionId, ExecSession session);
}
