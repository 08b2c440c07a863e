/*
 * View contract that receives one group plus the hosts to display alongside it.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public interface GroupSharingView {
    void showGroupSharing(GroupDBModel group, List<? extends Host> hosts);
}
