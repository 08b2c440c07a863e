package com.server.auditor.ssh.client.synchronization.api;

/**
 * A sync model that can be shared with the team (JSON "is_shared").
 */
public interface Shareable {
    Boolean getShared();
}
