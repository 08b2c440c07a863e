package com.server.auditor.ssh.client.database.models.config;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * A row of the ssh_config table (SSH settings of a host or group).
 */
public class SshRemoteConfigDBModel extends BaseDBModel {

    private String colorScheme;
    private String charset;
    private Integer port;
    private Integer fontSize;
    private Boolean useMosh;
    private String moshServerCommand;
    private Boolean useAgentForwarding;
    private String environmentVariables;
    private Long identityId;
    private Long proxyId;
    private Long startupSnippetId;

    public SshRemoteConfigDBModel() {
    }

    /** The row for the given settings; identity, proxy and snippet ids are set by the caller. */
    public SshRemoteConfigDBModel(SshProperties properties) {
        colorScheme = properties.getColorScheme();
        charset = properties.getCharset();
        port = properties.getPort();
        fontSize = properties.getFontSize();
        useMosh = properties.isUseMosh();
        moshServerCommand = properties.getMoshServerCommand();
        useAgentForwarding = properties.isUseAgentForwarding();
        environmentVariables = properties.getEnvironmentVariables();
        if (properties.getDbId() != null) {
            setIdInDatabase(properties.getDbId());
        }
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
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

    public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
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
        properties.setDbId(getIdInDatabase());
        properties.setColorScheme(colorScheme);
        properties.setCharset(charset);
        properties.setPort(port);
        properties.setFontSize(fontSize);
        properties.setUseMosh(Boolean.TRUE.equals(useMosh));
        properties.setMoshServerCommand(moshServerCommand);
        properties.setUseAgentForwarding(Boolean.TRUE.equals(useAgentForwarding));
        properties.setEnvironmentVariables(environmentVariables);
        return properties;
    }
}
