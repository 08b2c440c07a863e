package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

import java.io.Serializable;

/**
 * What every connection kind has: the id of the config row it was read from (null when new),
 * the charset, colour scheme and font size.
 */
public class ConnectionProperties implements Serializable {

    private Long dbId;
    private String charset;
    private String colorScheme;
    private Integer fontSize;

    public ConnectionProperties() {
    }

    public ConnectionProperties(ConnectionProperties other) {
        dbId = other.dbId;
        charset = other.charset;
        colorScheme = other.colorScheme;
        fontSize = other.fontSize;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    /** The directory a local terminal starts in; only local connections have one. */
    public String getLocalPath() {
        return null;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * This connection's own charset, else the first one set on the group with the given id or on
     * one of its parents (in the group's config of the same kind), else null.
     */
    public String getMergedCharset(Long groupId) {
        if (charset != null && !charset.isEmpty()) {
            return charset;
        }
        App app = App.getInstance();
        Long id = groupId;
        int guard = 0;
        while (id != null && guard++ < 100) {
            GroupDBModel group = app.getGroupDBAdapter().getItemByLocalId(id);
            if (group == null) {
                return null;
            }
            String groupCharset = null;
            if (this instanceof TelnetProperties) {
                if (group.getTelnetConfigId() != null) {
                    TelnetRemoteConfigDBModel config = app.getTelnetConfigDBAdapter().getItemByLocalId(group.getTelnetConfigId());
                    groupCharset = config != null ? config.getCharset() : null;
                }
            } else if (group.getSshConfigId() != null) {
                SshRemoteConfigDBModel config = app.getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId());
                groupCharset = config != null ? config.getCharset() : null;
            }
            if (groupCharset != null && !groupCharset.isEmpty()) {
                return groupCharset;
            }
            id = group.getParentGroupId();
        }
        return null;
    }
}
