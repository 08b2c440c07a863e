package com.server.auditor.ssh.client.synchronization.api.models.group;

/**
 * A group item with its own id and its parent's id, so a bulk upload can order parents first.
 */
public interface IParentGroup {
    Long currentId();

    Long parentGroupId();
}
