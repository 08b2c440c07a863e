package com.server.auditor.ssh.client.database.models;

/**
 * A row of the chain_hosts table: the jump hosts of one SSH config, as a list of host ids (see HostIdListUtils).
 */
public class ChainHostsDBModel extends BaseDBModel {

    private Long sshConfigId;
    private String chainigHosts;

    public ChainHostsDBModel() {
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        this.sshConfigId = sshConfigId;
    }

    public String getChainigHosts() {
        return chainigHosts;
    }

    public void setChainigHosts(String chainigHosts) {
        this.chainigHosts = chainigHosts;
    }
}
