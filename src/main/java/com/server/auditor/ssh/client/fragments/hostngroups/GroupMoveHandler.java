package com.server.auditor.ssh.client.fragments.hostngroups;

/** Moves groups into another group. */
public interface GroupMoveHandler {
    void moveGroup(com.server.auditor.ssh.client.database.models.GroupDBModel group, Long[] selectedIds, Long[] ids);
}
