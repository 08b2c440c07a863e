/*
 * Callback that receives a group whose shared form should be shown.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public interface GroupSharingActionListener {
    void showSharedGroup(GroupDBModel group);
}
