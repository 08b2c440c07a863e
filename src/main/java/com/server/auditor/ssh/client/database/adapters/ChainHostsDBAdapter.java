/*
 * Maps chain_hosts rows, each tying an SSH config id to a stored text list of host ids, onto
 * models through the shared base adapter. getChainHostAppModelByConfigId first finds the config's
 * not-deleted row, parses its id list, then loads each host as a full app model through the host
 * adapter reached via the Database given at construction, keeping the list order.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.HostIdListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Jump-host chains of SSH configs. Table chain_hosts.
 */
public class ChainHostsDBAdapter extends DbAdapterAbstract<ChainHostsDBModel> {

    public static final String TABLE = "chain_hosts";

    private final Database database;

    public ChainHostsDBAdapter(SQLiteOpenHelper helper, Database database) {
        super(helper, TABLE);
        this.database = database;
    }

    @Override
    protected ChainHostsDBModel newModel() {
        return new ChainHostsDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, ChainHostsDBModel model) {
        model.setSshConfigId(getLong(cursor, "ssh_config_id"));
        model.setChainigHosts(getString(cursor, "chainig_hosts"));
    }

    @Override
    protected void writeRow(ChainHostsDBModel model, ContentValues values) {
        values.put("ssh_config_id", model.getSshConfigId());
        values.put("chainig_hosts", model.getChainigHosts());
    }

    /** The not-deleted chain row of the given SSH config, or null. */
    public ChainHostsDBModel getItemBySshConfigId(Long sshConfigId) {
        // A null config id returns null straight away and no query runs.
        if (sshConfigId == null) {
            return null;
        }
        List<ChainHostsDBModel> rows = query("ssh_config_id = ? AND " + NOT_DELETED,
                new String[]{String.valueOf(sshConfigId)});
        // The base query orders by _id, so if a config has more than one not-deleted row, the
        // oldest row wins.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The chain of the given SSH config with its hosts read in, in order; null when it has none. */
    public ChainingHost getChainHostAppModelByConfigId(Long sshConfigId) {
        ChainHostsDBModel row = getItemBySshConfigId(sshConfigId);
        if (row == null) {
            return null;
        }
        List<Host> hosts = new ArrayList<>();
        // Hosts come back in the order their ids appear in the stored text.
        for (Long hostId : HostIdListUtils.parseHostIds(row.getChainigHosts())) {
            Host host = database.getHostAdapter().getApplicationModel(hostId);
            // An id whose host row no longer exists gives null and is skipped, so the list can be
            // shorter than the stored ids; a host only marked deleted still has a row, so it is
            // kept.
            if (host != null) {
                hosts.add(host);
            }
        }
        // The result carries the requested config id, not one read from the row.
        return new ChainingHost(sshConfigId, hosts);
    }
}
