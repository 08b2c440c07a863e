package com.server.auditor.ssh.client.models.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * The port forwarding rule being edited: its type, host, ports, addresses and label, kept across
 * configuration changes. getRuleChange tells the rule type again each time the type or the host
 * changes, so the editor redraws its fields.
 */
public class PortForwardingViewModel extends ViewModel {

    private final MutableLiveData<String> ruleChange = new MutableLiveData<>();

    private Long hostId;
    private String ruleType = "Local Rule";
    private Integer localPort;
    private Integer remotePort;
    private String host;
    private String boundAddress;
    private String label;

    public LiveData<String> getRuleChange() {
        return ruleChange;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
        ruleChange.setValue(ruleType);
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
        ruleChange.setValue(ruleType);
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

    public String getBoundAddress() {
        return boundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.boundAddress = boundAddress;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLocalPortText() {
        return localPort == null ? "" : String.valueOf(localPort);
    }

    public String getRemotePortText() {
        return remotePort == null ? "" : String.valueOf(remotePort);
    }

    /** Starts editing from a saved rule. */
    public void setRule(RuleDBModel rule) {
        hostId = rule.getHostId();
        ruleType = rule.getType() == null ? "Local Rule" : rule.getType();
        localPort = rule.getLocalPort();
        remotePort = rule.getRemotePort();
        host = rule.getHost();
        boundAddress = rule.getBoundAddress();
        label = rule.getLabel();
        ruleChange.setValue(ruleType);
    }

    /** A new rule from the values edited; a dynamic rule has no target host or port. */
    public RuleDBModel createRule() {
        RuleDBModel rule = new RuleDBModel();
        rule.setType(ruleType);
        rule.setHostId(hostId);
        rule.setLocalPort(localPort);
        if (!"Dynamic Rule".equals(ruleType)) {
            rule.setHost(host);
            rule.setRemotePort(remotePort);
        }
        rule.setBoundAddress(boundAddress);
        rule.setLabel(label);
        return rule;
    }
}
