package com.server.auditor.ssh.client.database.models;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.Objects;

/**
 * A row of the host_group table. A group built by the editor also carries the SSH and Telnet
 * properties it was given and the chosen parent; GroupSaveCallback stores them as config rows.
 */
public class GroupDBModel extends BaseDBModel {

    private String title;
    private Long parentGroupId;
    private Long sshConfigId;
    private Long telnetConfigId;

    private GroupDBModel parentGroupDBModel;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    private int countAllNestedHosts;

    public GroupDBModel() {
    }

    public GroupDBModel(String title) {
        this.title = title;
    }

    /**
     * The parent is only remembered here; parentGroupId keeps its old value until the caller
     * assigns it (findAndFixCycles reads the old one first).
     */
    public GroupDBModel(String title, SshProperties sshProperties, TelnetProperties telnetProperties,
                        GroupDBModel parent) {
        this.title = title;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.parentGroupDBModel = parent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        this.parentGroupId = parentGroupId;
        if (parentGroupDBModel != null
                && !Objects.equals(parentGroupDBModel.getIdInDatabase(), parentGroupId)) {
            parentGroupDBModel = null;
        }
    }

    public Long getSshConfigId() {
        return sshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        this.sshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return telnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        this.telnetConfigId = telnetConfigId;
    }

    /**
     * The parent given to the constructor, else the stored parent row (null for a root group).
     */
    public GroupDBModel getParentGroupDBModel() {
        if (parentGroupDBModel == null && parentGroupId != null) {
            parentGroupDBModel = App.getInstance().getGroupDBAdapter().getItemByLocalId(parentGroupId);
        }
        return parentGroupDBModel;
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    public int getCountAllNestedHosts() {
        return countAllNestedHosts;
    }

    public void setCountAllNestedHosts(int countAllNestedHosts) {
        this.countAllNestedHosts = countAllNestedHosts;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupDBModel)) return false;
        GroupDBModel other = (GroupDBModel) o;
        return getIdInDatabase() == other.getIdInDatabase()
                && Objects.equals(title, other.title)
                && Objects.equals(parentGroupId, other.parentGroupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getIdInDatabase(), title, parentGroupId);
    }

    @Override
    public String toString() {
        return title;
    }
}
