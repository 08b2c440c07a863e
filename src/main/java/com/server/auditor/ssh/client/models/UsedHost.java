/*
 * Records one opened connection in the history by copying it through the superclass copy
 * constructor and adding the history row id and the time it connected. A second constructor
 * rebuilds an entry from stored columns. Parceling writes the superclass fields first, then the
 * type name, historyId and connectedAt, and the Parcel constructor reads them back in that same
 * order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A past connection kept in the connection history: a copy of what was opened (its id is the
 * session id it was opened under), the history row it is stored in and when it connected.
 */
public class UsedHost extends BaseConnection {

    private long historyId;
    private long connectedAt;

    public UsedHost(Connection connection, long connectedAt) {
        super(connection);
        // When the copy carries no type, it stores the protocol the source reports; with
        // Connection's getType, a source with only Telnet settings gives telnet.
        if (type == null) {
            type = connection.getType();
        }
        this.connectedAt = connectedAt;
    }

    /** A history row read back from the database. */
    public UsedHost(long historyId, long connectedAt, long id, Long hostId, String alias, String host,
                    ConnectionType type, SshProperties sshProperties, TelnetProperties telnetProperties,
                    LocalProperties localProperties) {
        // The settings objects passed in are kept by reference, not copied.
        this.historyId = historyId;
        this.connectedAt = connectedAt;
        this.id = id;
        this.hostId = hostId;
        this.alias = alias;
        this.host = host;
        this.type = type;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.localProperties = localProperties;
    }

    protected UsedHost(Parcel in) {
        super(in);
        String typeName = in.readString();
        // A null name stays a null type, matching writeToParcel; a non-null name must match a
        // constant exactly, or valueOf throws.
        type = typeName == null ? null : ConnectionType.valueOf(typeName);
        historyId = in.readLong();
        connectedAt = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type == null ? null : type.name());
        dest.writeLong(historyId);
        dest.writeLong(connectedAt);
    }

    public static final Creator<UsedHost> CREATOR = new Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in);
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };

    @Override
    public UsedHost cloneConnection() {
        // The main constructor keeps connectedAt but does not take historyId, so it is set on the
        // copy afterwards.
        UsedHost copy = new UsedHost(this, connectedAt);
        copy.historyId = historyId;
        return copy;
    }

    public long getHistoryId() {
        return historyId;
    }

    public void setHistoryId(long historyId) {
        this.historyId = historyId;
    }

    public long getConnectedAt() {
        return connectedAt;
    }
}
