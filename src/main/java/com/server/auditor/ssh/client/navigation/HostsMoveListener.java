/*
 * Callback that receives a target group, the hosts moved into it and the hosts that were skipped.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public interface HostsMoveListener {
    void showSharingPrompt(GroupDBModel toGroup, List<? extends Host> movedHosts, List<? extends Host> skippedHosts);
}
