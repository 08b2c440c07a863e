package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;

/**
 * What the signed-in session holds about the account: its place in a team, as the account fetch
 * stores it, and whether local changes wait for the next sync.
 */
public class SessionStorage {

    private static final SessionStorage instance = new SessionStorage();

    public static SessionStorage getInstance() {
        return instance;
    }

    /** The account fetch writes key_is_team_owner while the account is in a team. */
    public boolean isTeamOwner() {
        return AppPreferences2.getInstance().getPreferences().getBoolean("key_is_team_owner", false);
    }

    /** A signed-in account with hosts or groups changed or deleted here and not yet sent. */
    public boolean hasUnsyncedData() {
        if (!AppPreferences2.getInstance().isLoggedIn()) {
            return false;
        }
        String pending = DbAdapterAbstract.STATUS + " != " + DbAdapterAbstract.STATUS_SYNCED;
        return !App.getInstance().getHostDBAdapter().getItemList(pending).isEmpty()
                || !App.getInstance().getGroupDBAdapter().getItemList(pending).isEmpty();
    }
}
