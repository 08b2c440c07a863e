package com.server.auditor.ssh.client.terminal.session.creator.base;

/**
 * Builds a session of type S on a transport of type T and registers it where the caller keeps
 * its sessions.
 */
public interface SessionCreator<S, T> {
    S create() throws Exception;
}
