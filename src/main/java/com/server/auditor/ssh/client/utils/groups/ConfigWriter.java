/*
 * Turns SshProperties and TelnetProperties into config rows, reusing the local and server ids of
 * the row being replaced. The identity and proxy rows a config points to are written first by
 * writeIdentity and writeProxy, since their new local ids go into the config; writeProxy in turn
 * writes the proxy's own identity. Each stored id is written back into the app model it came from.
 * The static markUpdated is also used by callers on their own rows before putItem.
 */
package com.server.auditor.ssh.client.utils.groups;

import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes the SSH and Telnet settings of a host or group as config rows (with their identity, key
 * and proxy rows), each marked as changed here so sync sends it.
 */
final class ConfigWriter {

    private final Database database;

    ConfigWriter(Database database) {
        this.database = database;
    }

    /**
     * Stamps the current time as UTC text with milliseconds and a literal Z, and sets the updated
     * status. A new SimpleDateFormat per call keeps formatter instances from being shared between
     * threads.
     */
    static void markUpdated(BaseDBModel model) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Needed because the Z in the pattern is literal text: without UTC, local time would be
        // written but labelled as UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        model.setUpdatedAtTime(format.format(new Date()));
        model.setStatus(DbAdapterAbstract.STATUS_UPDATED);
    }

    /**
     * Stores the settings in the row with the given id (a new row when null) and returns its id;
     * with no settings, marks that row deleted and returns null.
     */
    Long writeSsh(Long existingId, SshProperties properties, boolean shared) {
        // No properties means the protocol is off, so any old row is marked deleted and the caller
        // stores a null config id.
        if (properties == null) {
            if (existingId != null) {
                database.getSshConfigAdapter().markDeletedByLocalId(existingId);
            }
            return null;
        }
        SshRemoteConfigDBModel config = new SshRemoteConfigDBModel(properties);
        config.setIdInDatabase(existingId != null ? existingId : 0);
        if (existingId != null) {
            // The model built from the properties gets the server id of the row it replaces, so
            // the rewrite stays tied to the same server record; a missing old row leaves the model
            // as built.
            SshRemoteConfigDBModel old = database.getSshConfigAdapter().getItemByLocalId(existingId);
            if (old != null) {
                config.setIdOnServer(old.getIdOnServer());
            }
        }
        // Identity and proxy rows are written first because the config stores their local ids.
        config.setIdentityId(writeIdentity(properties.getIdentity(), shared));
        config.setProxyId(writeProxy(properties.getProxy(), shared));
        // A snippet whose id is 0 or less counts as unstored and gives no link.
        config.setStartupSnippetId(properties.getStartupSnippet() != null && properties.getStartupSnippet().getId() > 0
                ? properties.getStartupSnippet().getId() : null);
        config.setShared(shared);
        markUpdated(config);
        long id = database.getSshConfigAdapter().putItem(config);
        properties.setDbId(id);
        return id;
    }

    Long writeTelnet(Long existingId, TelnetProperties properties, boolean shared) {
        if (properties == null) {
            if (existingId != null) {
                database.getTelnetConfigAdapter().markDeletedByLocalId(existingId);
            }
            return null;
        }
        TelnetRemoteConfigDBModel config = new TelnetRemoteConfigDBModel(properties);
        config.setIdInDatabase(existingId != null ? existingId : 0);
        if (existingId != null) {
            TelnetRemoteConfigDBModel old = database.getTelnetConfigAdapter().getItemByLocalId(existingId);
            if (old != null) {
                config.setIdOnServer(old.getIdOnServer());
            }
        }
        config.setIdentityId(writeIdentity(properties.getIdentity(), shared));
        config.setShared(shared);
        markUpdated(config);
        long id = database.getTelnetConfigAdapter().putItem(config);
        properties.setDbId(id);
        return id;
    }

    /**
     * A saved (visible) identity is linked as it is; the host's own credentials are stored in a
     * hidden identity row. No identity, or one without user, password and key, gives null.
     */
    private Long writeIdentity(Identity identity, boolean shared) {
        if (identity == null) {
            return null;
        }
        // A saved visible identity is linked without its row being rewritten or marked updated.
        if (identity.isVisible() && identity.getId() != null) {
            return identity.getId();
        }
        if (isEmpty(identity.getUsername()) && isEmpty(identity.getPassword()) && identity.getSshKey() == null) {
            return null;
        }
        // An id with no row behind it falls back to a new row.
        IdentityDBModel model = identity.getId() != null
                ? database.getIdentityAdapter().getItemByLocalId(identity.getId()) : null;
        if (model == null) {
            model = new IdentityDBModel();
        }
        model.setTitle(identity.getTitle());
        model.setUsername(identity.getUsername());
        model.setPassword(identity.getPassword());
        model.setVisible(identity.isVisible());
        SshKeyDBModel key = identity.getSshKey();
        // A key is stored only while it has no local id; a key that is already stored is linked as
        // it is.
        if (key != null && key.getIdInDatabase() <= 0) {
            markUpdated(key);
            database.getSshKeyAdapter().putItem(key);
        }
        model.setSshKeyId(key != null ? key.getIdInDatabase() : null);
        model.setShared(shared);
        markUpdated(model);
        long id = database.getIdentityAdapter().putItem(model);
        // With the id set, a later write of the same Identity object loads and updates this row
        // instead of adding another.
        identity.setId(id);
        return id;
    }

    private Long writeProxy(Proxy proxy, boolean shared) {
        if (proxy == null) {
            return null;
        }
        ProxyDBModel model = proxy.getId() != null ? database.getProxyAdapter().getItemByLocalId(proxy.getId()) : null;
        if (model == null) {
            model = new ProxyDBModel();
        }
        model.setType(proxy.getType() != null ? proxy.getType().name() : null);
        model.setHost(proxy.getHost());
        model.setPort(proxy.getPort());
        // The proxy's identity is stored first and takes the proxy's shared flag.
        model.setIdentityId(writeIdentity(proxy.getIdentity(), shared));
        model.setShared(shared);
        markUpdated(model);
        long id = database.getProxyAdapter().putItem(model);
        proxy.setId(id);
        return id;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
