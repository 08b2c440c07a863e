/*
 * Callback that receives the group it should show.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public interface GroupSelectionListener {
    void showGroup(GroupDBModel group);
}
