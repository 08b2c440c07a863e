package com.server.auditor.ssh.client.utils.sshconfig;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;

/**
 * SSH settings that a host takes from its group.
 */
public final class SshConfigUtils {

    private SshConfigUtils() {
    }

    /**
     * Gives the host the SSH settings of its group's SSH config; a host without a group, or whose
     * group has no SSH config, is left as it is.
     */
    public static void applyGroupConfig(Host host) {
        GroupDBModel group = host.getGroup();
        if (group == null) {
            return;
        }
        group = App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase());
        if (group == null || group.getSshConfigId() == null) {
            return;
        }
        SshRemoteConfigDBModel config = App.getInstance().getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId());
        if (config != null) {
            host.setSshProperties(config.convertToSshConfig());
        }
    }
}
