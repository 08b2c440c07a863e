package com.server.auditor.ssh.client.database.models.config;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;

/**
 * What SSH and Telnet config rows share: colour scheme, charset, port, font size and identity.
 */
public abstract class RemoteConfigDBModel extends BaseDBModel {

    private String colorScheme;
    private String charset;
    private Integer port;
    private Integer fontSize;
    private Long identityId;

    protected RemoteConfigDBModel() {
    }

    /** The row for the given settings; the identity id is set by the caller. */
    protected RemoteConfigDBModel(ConnectionRemoteProperties properties) {
        colorScheme = properties.getColorScheme();
        charset = properties.getCharset();
        port = properties.getPort();
        fontSize = properties.getFontSize();
        if (properties.getDbId() != null) {
            setIdInDatabase(properties.getDbId());
        }
    }

    /** Copies this row's shared settings into properties read from it. */
    protected void fill(ConnectionRemoteProperties properties) {
        properties.setDbId(getIdInDatabase());
        properties.setColorScheme(colorScheme);
        properties.setCharset(charset);
        properties.setPort(port);
        properties.setFontSize(fontSize);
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

    public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }
}
