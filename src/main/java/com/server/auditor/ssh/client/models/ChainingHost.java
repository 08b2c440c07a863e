package com.server.auditor.ssh.client.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump hosts of one SSH config, in order (one chain_hosts row with its hosts read in).
 */
public class ChainingHost {

    private Long sshConfigId;
    private List<Host> hostList = new ArrayList<>();

    public ChainingHost() {
    }

    public ChainingHost(Long sshConfigId, List<Host> hostList) {
        this.sshConfigId = sshConfigId;
        this.hostList = hostList;
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public List<Host> getHostList() {
        return hostList;
    }

    public void setHostList(List<Host> hostList) {
        this.hostList = hostList;
    }

    /** The chain as text, e.g. "jump1 → jump2". */
    public String getHeader() {
        List<String> names = new ArrayList<>();
        for (Host host : hostList) {
            names.add(host.getHeaderText());
        }
        return TextUtils.join(" \u2192 ", names);
    }
}
