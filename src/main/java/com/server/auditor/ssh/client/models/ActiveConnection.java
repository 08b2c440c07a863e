/*
 * Adds a session status to a copied connection, starting at connecting. The status is carried
 * through parceling and cloning.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;

import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * An open session's connection: a copy of what was opened, with the session's state.
 */
public class ActiveConnection extends BaseConnection {

    private ConnectionStatus connectionStatus = ConnectionStatus.connecting;

    public ActiveConnection(Connection connection) {
        super(connection);
        // Copying from another ActiveConnection keeps its status; a plain connection starts at
        // connecting.
        if (connection instanceof ActiveConnection) {
            connectionStatus = ((ActiveConnection) connection).connectionStatus;
        }
    }

    protected ActiveConnection(Parcel in) {
        super(in);
        // Must read in the same order writeToParcel writes: the base fields first, then the status
        // name. A name that matches no ConnectionStatus makes valueOf throw
        // IllegalArgumentException.
        connectionStatus = ConnectionStatus.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(connectionStatus.name());
    }

    public static final Creator<ActiveConnection> CREATOR = new Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            return new ActiveConnection(in);
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };

    @Override
    public ActiveConnection cloneConnection() {
        // Goes through the copy constructor, so the clone keeps the current status.
        return new ActiveConnection(this);
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
