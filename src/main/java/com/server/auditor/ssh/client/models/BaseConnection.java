/*
 * Extends Connection with the id of the host the connection came from, and carries it through
 * copying, parceling and cloning. getUri renders the connection's scheme, user, address and port
 * as a java.net.URI.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A connection made from a saved host or typed in, remembering the host it came from.
 */
public class BaseConnection extends Connection {

    /**
     * Whatever the source connection's getHostId gave; a Host that is not saved gives null.
     */
    protected Long hostId;

    protected BaseConnection() {
    }

    public BaseConnection(Connection connection) {
        super(connection);
        hostId = connection.getHostId();
    }

    protected BaseConnection(Parcel in) {
        super(in);
        // Written as a Serializable so that a null id survives the parcel, and read after the base
        // fields to match writeToParcel.
        hostId = (Long) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(hostId);
    }

    public static final Creator<BaseConnection> CREATOR = new Creator<BaseConnection>() {
        @Override
        public BaseConnection createFromParcel(Parcel in) {
            return new BaseConnection(in);
        }

        @Override
        public BaseConnection[] newArray(int size) {
            return new BaseConnection[size];
        }
    };

    @Override
    public BaseConnection cloneConnection() {
        return new BaseConnection(this);
    }

    @Override
    public Long getHostId() {
        return hostId;
    }

    /** user@host:port of the SSH or Telnet settings as a URI, or null when it cannot be built. */
    public URI getUri() {
        String user = null;
        int port = -1;
        // Telnet uses the Telnet user and port, and a local connection uses neither, so its user
        // stays null and port -1 leaves the URI with no port. Any other type uses the SSH
        // settings.
        if (getType() == ConnectionType.telnet) {
            user = getSafeTelnetProperties().getUser();
            port = getSafeTelnetProperties().getPortOrDefaultValue();
        } else if (getType() != ConnectionType.local) {
            user = getSafeSshProperties().getUser();
            port = getSafeSshProperties().getPortOrDefaultValue();
        }
        try {
            return new URI(getType() == ConnectionType.telnet ? "telnet" : "ssh",
                    TextUtils.isEmpty(user) ? null : user, host, port, null, null, null);
        } catch (URISyntaxException e) {
            // An address that URI rejects gives null instead of an exception.
            return null;
        }
    }
}
