package com.server.auditor.ssh.client.app;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.RuleDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.utils.groups.HostManager;

/**
 * The app-wide singleton that holds the open database and hands out its adapters.
 */
public class App {

    private static App instance;

    private final android.content.Context context;
    private final Database database;
    private final SyncServiceHelper syncServiceHelper = new SyncServiceHelper();
    private final MutableLiveData<Long> dataChanged = new MutableLiveData<>();

    private App(android.content.Context context) {
        this.context = context;
        database = new Database(context);
    }

    /** The instance of the running Application (a new one when the Application was replaced). */
    public static synchronized App getInstance() {
        android.content.Context context = TermiusApplication.getAppContext();
        if (instance == null || instance.context != context) {
            instance = new App(context);
        }
        return instance;
    }

    public static Database getDatabase() {
        return getInstance().database;
    }

    /** Tells the screens showing saved data to read it again. */
    public void refreshData() {
        dataChanged.postValue(System.currentTimeMillis());
    }

    /** Called after hosts were saved or moved. */
    public void notifyHostsChanged() {
        refreshData();
    }

    /** Changes each time saved data changed. */
    public LiveData<Long> getDataChanged() {
        return dataChanged;
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return database.getGroupAdapter();
    }

    public HostsDBAdapter getHostDBAdapter() {
        return database.getHostAdapter();
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        return database.getSshConfigAdapter();
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        return database.getTelnetConfigAdapter();
    }

    public ProxyDBAdapter getProxyDBAdapter() {
        return database.getProxyAdapter();
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return database.getIdentityAdapter();
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return database.getSshKeyAdapter();
    }

    public TagDBAdapter getTagDBAdapter() {
        return database.getTagAdapter();
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        return database.getTagHostAdapter();
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return database.getSnippetAdapter();
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return database.getChainHostsAdapter();
    }

    public RuleDBAdapter getRuleDBAdapter() {
        return database.getPfRuleAdapter();
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return syncServiceHelper;
    }

    public HostManager createHostManager(SyncServiceHelper syncServiceHelper) {
        return new HostManager(database, syncServiceHelper);
    }
}
