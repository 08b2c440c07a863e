/*
 * Extends the remote settings with options only SSH uses, such as a startup snippet, environment
 * variables, mosh and agent forwarding, and a host chain session id. The default port is 22. No
 * key is stored here: getSshKey reads it through the identity, so copies sharing an identity also
 * share its key.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * The SSH settings of a host or group (one ssh_config row, with its identity, key, proxy and
 * startup snippet read in).
 */
public class SshProperties extends ConnectionRemoteProperties {

    public static final int DEFAULT_PORT = 22;

    private SnippetItem startupSnippet;
    private String environmentVariables;
    private boolean useMosh;
    private String moshServerCommand;
    private boolean useAgentForwarding;
    private Integer hostChainSessionId;
    /**
     * Starts true, so new settings show a terminal unless it is turned off.
     */
    private boolean needShowTerminal = true;

    public SshProperties() {
    }

    public SshProperties(SshProperties other) {
        super(other);
        // The startup snippet is shared by reference; the other fields are primitives, boxed
        // numbers or strings.
        startupSnippet = other.startupSnippet;
        environmentVariables = other.environmentVariables;
        useMosh = other.useMosh;
        moshServerCommand = other.moshServerCommand;
        useAgentForwarding = other.useAgentForwarding;
        hostChainSessionId = other.hostChainSessionId;
        needShowTerminal = other.needShowTerminal;
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public SnippetItem getStartupSnippet() {
        return startupSnippet;
    }

    public void setStartupSnippet(SnippetItem startupSnippet) {
        this.startupSnippet = startupSnippet;
    }

    public String getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public boolean isUseMosh() {
        return useMosh;
    }

    public void setUseMosh(boolean useMosh) {
        this.useMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return moshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        this.moshServerCommand = moshServerCommand;
    }

    public boolean isUseAgentForwarding() {
        return useAgentForwarding;
    }

    public void setUseAgentForwarding(boolean useAgentForwarding) {
        this.useAgentForwarding = useAgentForwarding;
    }

    /** The key of the identity, if it has one. */
    public SshKeyDBModel getSshKey() {
        // Null when there is no identity or the identity has no key.
        return getIdentity() != null ? getIdentity().getSshKey() : null;
    }

    public Integer getHostChainSessionId() {
        return hostChainSessionId;
    }

    public void setHostChainSessionId(Integer hostChainSessionId) {
        this.hostChainSessionId = hostChainSessionId;
    }

    public boolean isNeedShowTerminal() {
        return needShowTerminal;
    }

    public void setNeedShowTerminal(boolean needShowTerminal) {
        this.needShowTerminal = needShowTerminal;
    }
}
