package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.OsModelType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.Objects;

/**
 * A saved host as the app uses it: a host row with its configs, identity, group and OS read in
 * (HostsDBAdapter.getApplicationModel). The id is the host row's local id (-1 or 0 when new).
 */
public class Host extends Connection {

    private GroupDBModel group;
    private boolean isShared;

    public Host(String host, String alias, SshProperties sshProperties, TelnetProperties telnetProperties,
                LocalProperties localProperties, GroupDBModel group, boolean backspaceType) {
        this.host = host;
        this.alias = alias;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.localProperties = localProperties;
        this.group = group;
        this.backspaceType = backspaceType;
    }

    public Host(String host, String alias, SshProperties sshProperties, TelnetProperties telnetProperties,
                LocalProperties localProperties, GroupDBModel group, String osModelTypeName,
                Boolean backspaceType) {
        this.host = host;
        this.alias = alias;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.localProperties = localProperties;
        this.group = group;
        this.osModelType = OsModelType.fromName(osModelTypeName);
        this.backspaceType = backspaceType;
    }

    protected Host(Parcel in) {
        super(in);
        group = (GroupDBModel) in.readSerializable();
        isShared = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(group);
        dest.writeInt(isShared ? 1 : 0);
    }

    public static final Creator<Host> CREATOR = new Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    @Override
    public Long getHostId() {
        return id > 0 ? id : null;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    /** The label shown for the host: its alias, else its address. */
    public String getHeaderText() {
        return TextUtils.isEmpty(alias) ? host : alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Host)) return false;
        Host other = (Host) o;
        return id == other.id && Objects.equals(host, other.host) && Objects.equals(alias, other.alias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, host, alias);
    }
}
