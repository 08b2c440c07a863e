/*
 * Opens the app's SQLite database through one DBHelper built from the Context and hands that same
 * helper to one adapter per table, so every adapter reads and writes through one shared helper.
 * The host and chain adapters also get this Database so they can reach sibling adapters when they
 * assemble app models from several tables. Each adapter is created once, here, and each getter
 * returns that same instance for the object's lifetime. getSyncedAdapters picks out the adapters
 * whose tables sync with the account, and close ends the shared connection for all adapters at
 * once.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;

import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.RuleDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;

/**
 * The open database with one adapter per table (App.getDatabase()).
 */
public class Database {

    /**
     * Shared by every adapter below; closing it through close() affects all of them together, not
     * one table.
     */
    private final DBHelper helper;
    private final GroupDBAdapter groupAdapter;
    private final HostsDBAdapter hostAdapter;
    private final SshConfigDBAdapter sshConfigAdapter;
    private final TelnetConfigDBAdapter telnetConfigAdapter;
    private final ProxyDBAdapter proxyAdapter;
    private final IdentityDBAdapter identityAdapter;
    private final SshKeyDBAdapter sshKeyAdapter;
    private final TagDBAdapter tagAdapter;
    private final TagHostDBAdapter tagHostAdapter;
    private final SnippetDBAdapter snippetAdapter;
    private final SnippetHostDBAdapter snippetHostAdapter;
    private final ChainHostsDBAdapter chainHostsAdapter;
    private final RuleDBAdapter pfRuleAdapter;
    private final PortKnockingDBAdapter portKnockingAdapter;
    private final KnownHostsDBAdapter knownHostAdapter;
    private final ShortcutsTrainDBAdapter shortcutsTrainAdapter;
    private final CompletionDBAdapter completionAdapter;
    private final HistoryDBAdapter historyAdapter;

    public Database(Context context) {
        helper = new DBHelper(context);
        // Adapters are built in field order, so an adapter given this must not use its sibling
        // getters inside its own constructor, because fields assigned later in this constructor
        // are still null then.
        groupAdapter = new GroupDBAdapter(helper);
        // The host adapter keeps this Database so getApplicationModel can read SSH and Telnet
        // configs, identities, keys, proxies, snippets and groups through their own adapters.
        hostAdapter = new HostsDBAdapter(helper, this);
        sshConfigAdapter = new SshConfigDBAdapter(helper);
        telnetConfigAdapter = new TelnetConfigDBAdapter(helper);
        proxyAdapter = new ProxyDBAdapter(helper);
        identityAdapter = new IdentityDBAdapter(helper);
        sshKeyAdapter = new SshKeyDBAdapter(helper);
        tagAdapter = new TagDBAdapter(helper);
        tagHostAdapter = new TagHostDBAdapter(helper);
        snippetAdapter = new SnippetDBAdapter(helper);
        snippetHostAdapter = new SnippetHostDBAdapter(helper);
        // The chain adapter keeps this Database to load each chained host through
        // getHostAdapter().getApplicationModel.
        chainHostsAdapter = new ChainHostsDBAdapter(helper, this);
        pfRuleAdapter = new RuleDBAdapter(helper);
        portKnockingAdapter = new PortKnockingDBAdapter(helper);
        knownHostAdapter = new KnownHostsDBAdapter(helper);
        shortcutsTrainAdapter = new ShortcutsTrainDBAdapter(helper);
        completionAdapter = new CompletionDBAdapter(helper);
        historyAdapter = new HistoryDBAdapter(helper);
    }

    /**
     * Closes the database opened through the one helper that every adapter uses, so it acts on all
     * tables at once, not on one adapter.
     */
    public void close() {
        helper.close();
    }

    /**
     * Plain getters: each returns the instance made in the constructor, so callers share the
     * adapter and never get a new one.
     */
    public GroupDBAdapter getGroupAdapter() {
        return groupAdapter;
    }

    public HostsDBAdapter getHostAdapter() {
        return hostAdapter;
    }

    public SshConfigDBAdapter getSshConfigAdapter() {
        return sshConfigAdapter;
    }

    public TelnetConfigDBAdapter getTelnetConfigAdapter() {
        return telnetConfigAdapter;
    }

    public ProxyDBAdapter getProxyAdapter() {
        return proxyAdapter;
    }

    public IdentityDBAdapter getIdentityAdapter() {
        return identityAdapter;
    }

    public SshKeyDBAdapter getSshKeyAdapter() {
        return sshKeyAdapter;
    }

    public TagDBAdapter getTagAdapter() {
        return tagAdapter;
    }

    public TagHostDBAdapter getTagHostAdapter() {
        return tagHostAdapter;
    }

    public SnippetDBAdapter getSnippetAdapter() {
        return snippetAdapter;
    }

    public SnippetHostDBAdapter getSnippetHostAdapter() {
        return snippetHostAdapter;
    }

    public ChainHostsDBAdapter getChainHostsAdapter() {
        return chainHostsAdapter;
    }

    public RuleDBAdapter getPfRuleAdapter() {
        return pfRuleAdapter;
    }

    public PortKnockingDBAdapter getPortKnockingAdapter() {
        return portKnockingAdapter;
    }

    public KnownHostsDBAdapter getKnownHostAdapter() {
        return knownHostAdapter;
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainAdapter() {
        return shortcutsTrainAdapter;
    }

    public CompletionDBAdapter getCompletionAdapter() {
        return completionAdapter;
    }

    public HistoryDBAdapter getHistoryAdapter() {
        return historyAdapter;
    }

    /** The tables that sync with the account. */
    public DbAdapterAbstract<?>[] getSyncedAdapters() {
        // A new array is built on each call, so a caller may reorder or change it without
        // affecting later calls. It holds 12 adapters; the snippet-host, port-knocking,
        // known-host, shortcuts-train, completion and history adapters are not in it.
        return new DbAdapterAbstract<?>[]{groupAdapter, hostAdapter, sshConfigAdapter, telnetConfigAdapter,
                proxyAdapter, identityAdapter, sshKeyAdapter, tagAdapter, tagHostAdapter, snippetAdapter,
                chainHostsAdapter, pfRuleAdapter};
    }
}
