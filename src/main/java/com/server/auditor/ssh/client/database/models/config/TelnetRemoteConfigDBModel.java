package com.server.auditor.ssh.client.database.models.config;

import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of the telnet_config table (Telnet settings of a host or group).
 */
public class TelnetRemoteConfigDBModel extends BaseDBModel {

    private String colorScheme;
    private String charset;
    private Integer port;
    private Integer fontSize;
    private Boolean isCursorBlink;
    private Long identityId;

    public TelnetRemoteConfigDBModel() {
    }

    /** The row for the given settings; the identity id is set by the caller. */
    public TelnetRemoteConfigDBModel(TelnetProperties properties) {
        colorScheme = properties.getColorScheme();
        charset = properties.getCharset();
        port = properties.getPort();
        fontSize = properties.getFontSize();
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

    public Boolean isIsCursorBlink() {
        return isCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        this.isCursorBlink = isCursorBlink;
    }

    public Long getIdentityId() {
        return identityId;
    }

    public void setIdentityId(Long identityId) {
        this.identityId = identityId;
    }

    /** The settings of this row; the identity is read in by the adapter. */
    public TelnetProperties convertToTelnetConfig() {
        TelnetProperties properties = new TelnetProperties();
        properties.setDbId(getIdInDatabase());
        properties.setColorScheme(colorScheme);
        properties.setCharset(charset);
        properties.setPort(port);
        properties.setFontSize(fontSize);
        return properties;
    }
}
