/*
 * Receives the target group and the hosts moved into it, to present the outcome.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Host;

import java.util.List;

public interface MoveHostsSuccessView {
    void showSuccess(GroupDBModel group, List<? extends Host> movedHosts);
}
