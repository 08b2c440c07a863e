/*
 * One SSH settings row. It adds mosh use and its server command, agent forwarding, environment
 * variables and the local ids of a proxy and a startup snippet to the settings shared with Telnet
 * rows. The constructor copies settings in from SshProperties, and convertToSshConfig copies them
 * back out through the parent's fill. Identity, proxy and snippet ids are not carried either way,
 * so the caller sets them on the row and the adapter reads them in on the way out.
 */
package com.server.auditor.ssh.client.database.models.config;

import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * A row of the ssh_config table (SSH settings of a host or group).
 */
public class SshRemoteConfigDBModel extends RemoteConfigDBModel {

    private Boolean useMosh;
    private String moshServerCommand;
    private Boolean useAgentForwarding;
    private String environmentVariables;
    /**
     * Nullable local ids of the linked rows; neither the constructor nor convertToSshConfig
     * touches them.
     */
    private Long proxyId;
    private Long startupSnippetId;

    public SshRemoteConfigDBModel() {
    }

    /** The row for the given settings; identity, proxy and snippet ids are set by the caller. */
    public SshRemoteConfigDBModel(SshProperties properties) {
        // The parent copies colour scheme, charset, port and font size, and takes over the
        // database id only when the properties carry one.
        super(properties);
        useMosh = properties.isUseMosh();
        moshServerCommand = properties.getMoshServerCommand();
        useAgentForwarding = properties.isUseAgentForwarding();
        environmentVariables = properties.getEnvironmentVariables();
    }

    public Boolean getUseMosh() {
        return useMosh;
    }

    public void setUseMosh(Boolean useMosh) {
        this.useMosh = useMosh;
    }

    public String getMoshServerCommand() {
        return moshServerCommand;
    }

    public void setMoshServerCommand(String moshServerCommand) {
        this.moshServerCommand = moshServerCommand;
    }

    public Boolean getUseAgentForwarding() {
        return useAgentForwarding;
    }

    public void setUseAgentForwarding(Boolean useAgentForwarding) {
        this.useAgentForwarding = useAgentForwarding;
    }

    public String getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public Long getStartupSnippetId() {
        return startupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        this.startupSnippetId = startupSnippetId;
    }

    /** The settings of this row; identity, proxy and snippet are read in by the adapter. */
    public SshProperties convertToSshConfig() {
        SshProperties properties = new SshProperties();
        fill(properties);
        // Boolean.TRUE.equals turns a null flag into false instead of unboxing null. For example,
        // a row read with useMosh null converts to useMosh false, and so does a row holding false.
        properties.setUseMosh(Boolean.TRUE.equals(useMosh));
        properties.setMoshServerCommand(moshServerCommand);
        // Same null-to-false rule as useMosh, so a round trip maps a stored null to false.
        properties.setUseAgentForwarding(Boolean.TRUE.equals(useAgentForwarding));
        properties.setEnvironmentVariables(environmentVariables);
        return properties;
    }
}
