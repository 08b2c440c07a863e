/*
 * Maps host rows onto models through the shared base adapter and builds the app-level Host from
 * them. getApplicationModel reads the host row, then pulls its SSH config (with identity, SSH key,
 * proxy and startup snippet), its Telnet config (with identity) and its group through sibling
 * adapters reached via the shared Database. readIdentity serves the SSH config, the Telnet config
 * and the proxy alike, so every identity comes back with its key. Any missing link leaves that
 * part null rather than failing. The group-based list and count ignore rows only marked deleted,
 * while getApplicationModel does not filter on status.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.proxy.ProxyType;

import java.util.List;

/**
 * Saved hosts. Table host.
 */
public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    public static final String TABLE = "host";

    private final Database database;

    public HostsDBAdapter(SQLiteOpenHelper helper, Database database) {
        super(helper, TABLE);
        this.database = database;
    }

    @Override
    protected HostDBModel newModel() {
        return new HostDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, HostDBModel model) {
        model.setTitle(getString(cursor, "title"));
        model.setAddress(getString(cursor, "address"));
        model.setGroupId(getLong(cursor, "group_id"));
        model.setSshConfigId(getLong(cursor, "ssh_config_id"));
        model.setTelnetConfigId(getLong(cursor, "telnet_config_id"));
        model.setOsName(getString(cursor, "os_name"));
        // backspace_type is a nullable flag: NULL reads back as null, not false, and putBoolean
        // writes null back as NULL.
        model.setBackspaceType(getBoolean(cursor, "backspace_type"));
        model.setInteractionDate(getString(cursor, "interaction_date"));
    }

    @Override
    protected void writeRow(HostDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
        values.put("address", model.getAddress());
        values.put("group_id", model.getGroupId());
        values.put("ssh_config_id", model.getSshConfigId());
        values.put("telnet_config_id", model.getTelnetConfigId());
        values.put("os_name", model.getOsName());
        putBoolean(values, "backspace_type", model.getBackspaceType());
        values.put("interaction_date", model.getInteractionDate());
    }

    /** The not-deleted hosts directly in the given group (the ungrouped hosts for null). */
    public List<HostDBModel> getItemsListByGroupId(Long groupId) {
        // Ungrouped hosts need IS NULL, since "group_id = NULL" never matches in SQL.
        if (groupId == null) {
            return query("group_id IS NULL AND " + NOT_DELETED, null);
        }
        return query("group_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(groupId)});
    }

    /** How many not-deleted hosts are directly in the given group. */
    public int getItemsCountWhichNotDeleted(Long groupId) {
        if (groupId == null) {
            return count("group_id IS NULL AND " + NOT_DELETED, null);
        }
        return count("group_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(groupId)});
    }

    /**
     * The host with the given local id as the app uses it: its SSH and Telnet configs with their
     * identities, keys, proxy and startup snippet, and its group. Null when there is no such row.
     */
    public Host getApplicationModel(long hostId) {
        // getItemByLocalId does not check status, so a host only marked deleted still yields a
        // Host here.
        HostDBModel row = getItemByLocalId(hostId);
        if (row == null) {
            return null;
        }
        SshProperties sshProperties = null;
        if (row.getSshConfigId() != null) {
            // A config id whose row is gone leaves sshProperties null, the same as a host with no
            // SSH config.
            SshRemoteConfigDBModel config = database.getSshConfigAdapter().getItemByLocalId(row.getSshConfigId());
            if (config != null) {
                sshProperties = config.convertToSshConfig();
                // Identity and proxy are set after conversion, so whatever they read from their
                // ids replaces the values convertToSshConfig produced for them.
                sshProperties.setIdentity(readIdentity(config.getIdentityId()));
                sshProperties.setProxy(readProxy(config.getProxyId()));
                if (config.getStartupSnippetId() != null) {
                    SnippetDBModel snippet = database.getSnippetAdapter().getItemByLocalId(config.getStartupSnippetId());
                    if (snippet != null) {
                        // Only the snippet's local id, title and expression are carried into the
                        // SnippetItem.
                        sshProperties.setStartupSnippet(new SnippetItem(snippet.getIdInDatabase(),
                                snippet.getTitle(), snippet.getExpression()));
                    }
                }
            }
        }
        TelnetProperties telnetProperties = null;
        if (row.getTelnetConfigId() != null) {
            // The Telnet config gets its identity but no proxy or snippet.
            TelnetRemoteConfigDBModel config = database.getTelnetConfigAdapter().getItemByLocalId(row.getTelnetConfigId());
            if (config != null) {
                telnetProperties = config.convertToTelnetConfig();
                telnetProperties.setIdentity(readIdentity(config.getIdentityId()));
            }
        }
        // A group id with no row gives a null group.
        GroupDBModel group = row.getGroupId() != null
                ? database.getGroupAdapter().getItemByLocalId(row.getGroupId()) : null;
        Host host = new Host(row.getAddress(), row.getTitle(), sshProperties, telnetProperties, null,
                group, row.getOsName(), row.getBackspaceType());
        // The Host's id is the host's local row id, not its server id.
        host.setId(row.getIdInDatabase());
        host.setShared(row.isShared());
        return host;
    }

    /**
     * Returns null when the id is null or its row is gone; the key is looked up by local id only
     * when the identity has one, else null is passed.
     */
    private Identity readIdentity(Long identityId) {
        if (identityId == null) {
            return null;
        }
        IdentityDBModel model = database.getIdentityAdapter().getItemByLocalId(identityId);
        if (model == null) {
            return null;
        }
        Identity identity = new Identity(model.getTitle(), model.getUsername(), model.getPassword(),
                model.getSshKeyId() != null ? database.getSshKeyAdapter().getItemByLocalId(model.getSshKeyId()) : null,
                model.isVisible());
        identity.setId(model.getIdInDatabase());
        return identity;
    }

    private Proxy readProxy(Long proxyId) {
        if (proxyId == null) {
            return null;
        }
        ProxyDBModel model = database.getProxyAdapter().getItemByLocalId(proxyId);
        if (model == null) {
            return null;
        }
        // The proxy's own identity goes through readIdentity too, so it comes back with its SSH
        // key; a proxy id with no row gives null.
        Proxy proxy = new Proxy(ProxyType.fromName(model.getType()), model.getHost(), model.getPort(),
                readIdentity(model.getIdentityId()));
        proxy.setId(model.getIdInDatabase());
        return proxy;
    }
}
