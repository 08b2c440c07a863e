package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

/** Receives a loaded group, or null when it could not be loaded. */
public interface GroupLoadCallback {
    void onGroupLoaded(GroupDBModel model);
}
