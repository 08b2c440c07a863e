package com.server.auditor.ssh.client.database.models.config;

import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of the telnet_config table (Telnet settings of a host or group).
 */
public class TelnetRemoteConfigDBModel extends RemoteConfigDBModel {

    private Boolean isCursorBlink;

    public TelnetRemoteConfigDBModel() {
    }

    public TelnetRemoteConfigDBModel(TelnetProperties properties) {
        super(properties);
    }

    public Boolean isIsCursorBlink() {
        return isCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        this.isCursorBlink = isCursorBlink;
    }

    /** The settings of this row; the identity is read in by the adapter. */
    public TelnetProperties convertToTelnetConfig() {
        TelnetProperties properties = new TelnetProperties();
        fill(properties);
        return properties;
    }
}
