package com.server.auditor.ssh.client.models.connections;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Something the app can open a terminal to: an address with SSH and/or Telnet settings, or a
 * local shell. Passed between screens as a Parcelable.
 */
public abstract class Connection implements Parcelable {

    protected long id;
    protected String alias;
    protected String host;
    protected SshProperties sshProperties;
    protected TelnetProperties telnetProperties;
    protected LocalProperties localProperties;
    protected Boolean backspaceType;
    protected OsModelType osModelType = OsModelType.none;
    // a terminal opened from the SFTP screen to edit a file: the command it runs, its tab title
    protected String sftpCommand;
    protected boolean sftpEdit;
    protected boolean quickSftpEdit;

    protected Connection() {
    }

    /** A copy with copies of the settings (identity, proxy and key objects are shared). */
    protected Connection(Connection other) {
        id = other.id;
        alias = other.alias;
        host = other.host;
        sshProperties = other.sshProperties != null ? new SshProperties(other.sshProperties) : null;
        telnetProperties = other.telnetProperties != null ? new TelnetProperties(other.telnetProperties) : null;
        localProperties = other.localProperties != null ? new LocalProperties(other.localProperties) : null;
        backspaceType = other.backspaceType;
        osModelType = other.osModelType;
        sftpCommand = other.sftpCommand;
        sftpEdit = other.sftpEdit;
        quickSftpEdit = other.quickSftpEdit;
    }

    protected Connection(Parcel in) {
        id = in.readLong();
        alias = in.readString();
        host = in.readString();
        sshProperties = (SshProperties) in.readSerializable();
        telnetProperties = (TelnetProperties) in.readSerializable();
        localProperties = (LocalProperties) in.readSerializable();
        backspaceType = (Boolean) in.readSerializable();
        osModelType = OsModelType.fromName(in.readString());
        sftpCommand = in.readString();
        sftpEdit = in.readInt() != 0;
        quickSftpEdit = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(alias);
        dest.writeString(host);
        dest.writeSerializable(sshProperties);
        dest.writeSerializable(telnetProperties);
        dest.writeSerializable(localProperties);
        dest.writeSerializable(backspaceType);
        dest.writeString(osModelType.name());
        dest.writeString(sftpCommand);
        dest.writeInt(sftpEdit ? 1 : 0);
        dest.writeInt(quickSftpEdit ? 1 : 0);
    }

    public String getSftpCommand() {
        return sftpCommand;
    }

    public void setSftpCommand(String sftpCommand) {
        this.sftpCommand = sftpCommand;
    }

    public boolean isSftpEdit() {
        return sftpEdit;
    }

    public void setSftpEdit(boolean sftpEdit) {
        this.sftpEdit = sftpEdit;
    }

    public boolean isQuickSftpEdit() {
        return quickSftpEdit;
    }

    public void setQuickSftpEdit(boolean quickSftpEdit) {
        this.quickSftpEdit = quickSftpEdit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** A copy of this connection with copies of its settings. */
    public abstract Connection cloneConnection();

    /** The local id of the saved host this connection belongs to, or null. */
    public abstract Long getHostId();

    public String getAlias() {
        return alias;
    }

    public String getHost() {
        return host;
    }

    /** The protocol chosen for this connection, when one was set; otherwise derived from its settings. */
    protected ConnectionType type;

    public void setType(ConnectionType type) {
        this.type = type;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public ConnectionType getType() {
        if (type != null) {
            return type;
        }
        if (sshProperties != null && telnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        } else if (telnetProperties != null) {
            return ConnectionType.telnet;
        } else if (sshProperties == null && localProperties != null) {
            return ConnectionType.local;
        }
        return ConnectionType.ssh;
    }

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public void setSshProperties(SshProperties sshProperties) {
        this.sshProperties = sshProperties;
    }

    /** The SSH settings, created (and kept) when there are none. */
    public SshProperties getOrCreateSshPropertiesIfNotExist() {
        if (sshProperties == null) {
            sshProperties = new SshProperties();
        }
        return sshProperties;
    }

    /** Sets the SSH or Telnet settings, by type. */
    public void setConfig(ConnectionType type, ConnectionRemoteProperties properties) {
        if (type == ConnectionType.ssh) {
            sshProperties = (SshProperties) properties;
        } else if (type == ConnectionType.telnet) {
            telnetProperties = (TelnetProperties) properties;
        }
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    public void setTelnetProperties(TelnetProperties telnetProperties) {
        this.telnetProperties = telnetProperties;
    }

    public LocalProperties getLocalProperties() {
        return localProperties;
    }

    /** The SSH settings, or empty ones (not kept) when there are none. */
    public SshProperties getSafeSshProperties() {
        return sshProperties != null ? sshProperties : new SshProperties();
    }

    /** The Telnet settings, or empty ones (not kept) when there are none. */
    public TelnetProperties getSafeTelnetProperties() {
        return telnetProperties != null ? telnetProperties : new TelnetProperties();
    }

    public Boolean getBackspaceType() {
        return backspaceType;
    }

    public OsModelType getOsModelType() {
        return osModelType;
    }
}
