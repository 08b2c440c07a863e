package com.server.auditor.ssh.client.models.properties;

/**
 * The Telnet settings of a host or group (one telnet_config row, with its identity read in).
 */
public class TelnetProperties extends ConnectionRemoteProperties {

    public static final int DEFAULT_PORT = 23;

    public TelnetProperties() {
    }

    public TelnetProperties(TelnetProperties other) {
        super(other);
    }

    @Override
    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }
}
