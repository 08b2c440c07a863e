package com.server.auditor.ssh.client.database.models;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of the pf_rule table (a port forwarding rule).
 */
public class RuleDBModel extends BaseDBModel implements IPFRule {

    private String type;
    private String boundAddress;
    private Integer localPort;
    private Integer remotePort;
    private String host;
    private Long hostId;
    private String label;

    public RuleDBModel() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }

    public Integer getLocalPort() {
        return localPort;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
