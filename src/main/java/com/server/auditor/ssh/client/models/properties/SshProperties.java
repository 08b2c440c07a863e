package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;

/** SSH settings of a connection; the user, password and key come from its identity. */
public class SshProperties extends ConnectionRemoteProperties {
    private Identity identity;
    private boolean useMosh;
    private boolean useAgentForwarding;
    private String environmentVariables;

    public SshProperties() {
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public String getUser() {
        return identity == null ? null : identity.getUsername();
    }

    public String getPassword() {
        return identity == null ? null : identity.getPassword();
    }

    public SshKeyDBModel getSshKey() {
        return identity == null ? null : identity.getSshKey();
    }

    public boolean isUseMosh() {
        return useMosh;
    }

    public void setUseMosh(boolean useMosh) {
        this.useMosh = useMosh;
    }

    public boolean isUseAgentForwarding() {
        return useAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        this.useAgentForwarding = useAgentForwarding;
    }
}
