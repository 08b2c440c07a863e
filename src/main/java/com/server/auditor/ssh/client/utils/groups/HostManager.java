package com.server.auditor.ssh.client.utils.groups;

import android.text.TextUtils;

import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.HostIdListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Saves, updates and deletes hosts with everything stored beside them: SSH and Telnet configs,
 * identities, proxy, tags and tag links, and the jump-host chain. Changed rows are marked for sync.
 */
public class HostManager {

    private final Database database;
    private final SyncServiceHelper syncServiceHelper;
    private final ConfigWriter configWriter;

    public HostManager(Database database, SyncServiceHelper syncServiceHelper) {
        this.database = database;
        this.syncServiceHelper = syncServiceHelper;
        this.configWriter = new ConfigWriter(database);
    }

    public HostsDBAdapter getHostsDBAdapter() {
        return database.getHostAdapter();
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return database.getGroupAdapter();
    }

    /** The name shown for a host: its alias, else its address. */
    public static String getDisplayName(Host host) {
        return TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias();
    }

    /** Stores a new host; returns its local id. */
    public long addHost(Host host, ChainingHost chainingHost, List<TagDBModel> tags) {
        boolean shared = isShared(host);
        HostDBModel row = new HostDBModel();
        fillRow(row, host, shared);
        row.setSshConfigId(configWriter.writeSsh(null, host.getSshProperties(), shared));
        row.setTelnetConfigId(configWriter.writeTelnet(null, host.getTelnetProperties(), shared));
        ConfigWriter.markUpdated(row);
        long hostId = database.getHostAdapter().putItem(row);
        host.setId(hostId);
        writeTags(hostId, tags, shared);
        writeChain(row.getSshConfigId(), chainingHost, shared);
        return hostId;
    }

    /** Stores the host over the row with the given id; false when there is no such row. */
    public boolean updateHost(Long hostId, Host host, ChainingHost chainingHost, List<TagDBModel> tags) {
        HostDBModel row = hostId != null ? database.getHostAdapter().getItemByLocalId(hostId) : null;
        if (row == null) {
            return false;
        }
        boolean shared = isShared(host);
        fillRow(row, host, shared);
        Long oldSshConfigId = row.getSshConfigId();
        row.setSshConfigId(configWriter.writeSsh(oldSshConfigId, host.getSshProperties(), shared));
        row.setTelnetConfigId(configWriter.writeTelnet(row.getTelnetConfigId(), host.getTelnetProperties(), shared));
        ConfigWriter.markUpdated(row);
        if (database.getHostAdapter().editByLocalId((int) row.getIdInDatabase(), row) == 0) {
            return false;
        }
        host.setId(row.getIdInDatabase());
        writeTags(row.getIdInDatabase(), tags, shared);
        if (oldSshConfigId != null && !oldSshConfigId.equals(row.getSshConfigId())) {
            writeChain(oldSshConfigId, null, shared);
        }
        writeChain(row.getSshConfigId(), chainingHost, shared);
        return true;
    }

    /**
     * The ids of the chain's hosts (nested chains included, the host itself left out) that a
     * shared host may not use: hosts not shared, or under another root group. Empty when no check
     * is needed.
     */
    public Long[] collectChainIds(Long hostId, Long rootGroupId, ChainingHost chainingHost, boolean isNeedToCheck) {
        if (!isNeedToCheck || chainingHost == null || chainingHost.getHostList() == null) {
            return new Long[0];
        }
        List<Host> chain = new ArrayList<>();
        for (Host host : chainingHost.getHostList()) {
            if (host != null) {
                chain.add(host);
            }
        }
        Set<Long> seen = new HashSet<>();
        if (hostId != null) {
            seen.add(hostId);
        }
        List<Host> flat = new ArrayList<>();
        flattenChain(seen, chain, flat);
        Set<Long> conflicts = new LinkedHashSet<>();
        for (Host host : flat) {
            Long root = host.getGroup() != null ? findRootGroupId(host.getGroup().getIdInDatabase()) : null;
            if (!host.isShared() || !Objects.equals(root, rootGroupId)) {
                conflicts.add(host.getId());
            }
        }
        return conflicts.toArray(new Long[0]);
    }

    /**
     * Marks the host deleted, with its configs, its chain and its tag and snippet links, so the
     * deletion is synced.
     */
    public void delete(int hostId) {
        HostDBModel row = database.getHostAdapter().getItemByLocalId(hostId);
        if (row == null) {
            return;
        }
        for (TagHostDBModel link : database.getTagHostAdapter().getItemListWhichNotDeleted()) {
            if (Objects.equals(link.getHostId(), (long) hostId)) {
                database.getTagHostAdapter().markDeletedByLocalId(link.getIdInDatabase());
            }
        }
        for (SnippetHostDBModel link : database.getSnippetHostAdapter().getItemListWhichNotDeleted()) {
            if (Objects.equals(link.getHostId(), (long) hostId)) {
                database.getSnippetHostAdapter().markDeletedByLocalId(link.getIdInDatabase());
            }
        }
        if (row.getSshConfigId() != null) {
            ChainHostsDBModel chain = database.getChainHostsAdapter().getItemBySshConfigId(row.getSshConfigId());
            if (chain != null) {
                database.getChainHostsAdapter().markDeletedByLocalId(chain.getIdInDatabase());
            }
            database.getSshConfigAdapter().markDeletedByLocalId(row.getSshConfigId());
        }
        if (row.getTelnetConfigId() != null) {
            database.getTelnetConfigAdapter().markDeletedByLocalId(row.getTelnetConfigId());
        }
        database.getHostAdapter().markDeletedByLocalId(hostId);
    }

    /** Each host's own chain before it, depth first; hosts already seen are skipped. */
    private void flattenChain(Set<Long> seen, List<Host> chain, List<Host> result) {
        for (Host host : chain) {
            if (host == null || !seen.add(host.getId())) {
                continue;
            }
            if (host.getSshProperties() != null) {
                ChainingHost nested = database.getChainHostsAdapter()
                        .getChainHostAppModelByConfigId(host.getSshProperties().getDbId());
                if (nested != null) {
                    flattenChain(seen, nested.getHostList(), result);
                }
            }
            result.add(host);
        }
    }

    /** The top-level group above (or equal to) the given group; null when a group is missing. */
    private Long findRootGroupId(Long groupId) {
        int guard = 0;
        while (groupId != null && guard++ < 1000) {
            GroupDBModel group = database.getGroupAdapter().getItemByLocalId(groupId);
            if (group == null) {
                return null;
            }
            if (group.getParentGroupId() == null) {
                return group.getIdInDatabase();
            }
            groupId = group.getParentGroupId();
        }
        return null;
    }

    /** A host in a shared group is shared; otherwise it keeps its own flag. */
    private static boolean isShared(Host host) {
        GroupDBModel group = host.getGroup();
        return host.isShared() || (group != null && group.isShared());
    }

    private static void fillRow(HostDBModel row, Host host, boolean shared) {
        row.setTitle(host.getAlias());
        row.setAddress(host.getHost());
        row.setGroupId(host.getGroup() != null && host.getGroup().getIdInDatabase() > 0
                ? host.getGroup().getIdInDatabase() : null);
        row.setOsName(host.getOsModelType() != null ? host.getOsModelType().name() : null);
        row.setBackspaceType(host.getBackspaceType());
        row.setShared(shared);
    }

    /**
     * Makes the host's not-deleted tag links match the given tags: new tags are stored first,
     * links to tags no longer given are marked deleted.
     */
    private void writeTags(long hostId, List<TagDBModel> tags, boolean shared) {
        Set<Long> wanted = new LinkedHashSet<>();
        if (tags != null) {
            for (TagDBModel tag : tags) {
                long tagId = tag.getIdInDatabase();
                if (tagId <= 0) {
                    tag.setShared(shared);
                    ConfigWriter.markUpdated(tag);
                    tagId = database.getTagAdapter().putItem(tag);
                }
                wanted.add(tagId);
            }
        }
        for (TagHostDBModel link : database.getTagHostAdapter().getItemListWhichNotDeleted()) {
            if (!Objects.equals(link.getHostId(), hostId)) {
                continue;
            }
            if (!wanted.remove(link.getTagId())) {
                database.getTagHostAdapter().markDeletedByLocalId(link.getIdInDatabase());
            }
        }
        for (Long tagId : wanted) {
            TagHostDBModel link = new TagHostDBModel(tagId, hostId);
            link.setShared(shared);
            ConfigWriter.markUpdated(link);
            database.getTagHostAdapter().putItem(link);
        }
    }

    /** Stores the chain of the given SSH config; an empty or missing chain marks the old one deleted. */
    private void writeChain(Long sshConfigId, ChainingHost chainingHost, boolean shared) {
        if (sshConfigId == null) {
            return;
        }
        ChainHostsDBAdapter adapter = database.getChainHostsAdapter();
        ChainHostsDBModel row = adapter.getItemBySshConfigId(sshConfigId);
        List<Long> ids = new ArrayList<>();
        if (chainingHost != null && chainingHost.getHostList() != null) {
            for (Host host : chainingHost.getHostList()) {
                if (host != null && host.getId() > 0) {
                    ids.add(host.getId());
                }
            }
        }
        if (ids.isEmpty()) {
            if (row != null) {
                adapter.markDeletedByLocalId(row.getIdInDatabase());
            }
            return;
        }
        if (row == null) {
            row = new ChainHostsDBModel();
            row.setSshConfigId(sshConfigId);
        }
        row.setChainigHosts(HostIdListUtils.toText(ids));
        row.setShared(shared);
        ConfigWriter.markUpdated(row);
        adapter.putItem(row);
    }
}
