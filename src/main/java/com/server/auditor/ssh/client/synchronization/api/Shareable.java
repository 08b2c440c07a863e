package com.server.auditor.ssh.client.synchronization.api;

/**
 * A sync payload that carries the team-shared flag (null when not set).
 */
public interface Shareable {
    Boolean getShared();
}
