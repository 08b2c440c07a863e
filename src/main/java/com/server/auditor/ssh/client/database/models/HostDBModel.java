/*
 * Plain holder for one host row, with getters, setters and a hasGroup check. It carries a title,
 * an address, optional ids of a group and of SSH and Telnet configs, an OS name, a backspace
 * setting and an interaction date.
 */
package com.server.auditor.ssh.client.database.models;

/**
 * A row of the host table.
 */
public class HostDBModel extends BaseDBModel {

    private String title;
    private String address;
    /**
     * The id fields are boxed Longs so that null can mean no link; hasGroup relies on this for
     * groupId.
     */
    private Long groupId;
    private Long sshConfigId;
    private Long telnetConfigId;
    private String osName;
    /**
     * A Boolean rather than a boolean, so besides true and false it can hold null when no value
     * was set.
     */
    private Boolean backspaceType;
    /**
     * Kept as a String, not a parsed date.
     */
    private String interactionDate;

    public HostDBModel() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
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

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public Boolean getBackspaceType() {
        return backspaceType;
    }

    public void setBackspaceType(Boolean backspaceType) {
        this.backspaceType = backspaceType;
    }

    public String getInteractionDate() {
        return interactionDate;
    }

    public void setInteractionDate(String interactionDate) {
        this.interactionDate = interactionDate;
    }

    public boolean hasGroup() {
        return groupId != null;
    }
}
