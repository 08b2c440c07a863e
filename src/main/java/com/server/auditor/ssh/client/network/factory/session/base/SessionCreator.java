package com.server.auditor.ssh.client.network.factory.session.base;

/**
 * Makes a session of type S over a transport of type T and stores it.
 */
public interface SessionCreator<S, T> {

    S create() throws Exception;
}
