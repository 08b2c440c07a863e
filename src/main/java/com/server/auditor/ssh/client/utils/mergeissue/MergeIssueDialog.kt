/*
 * Shows a warning dialog for one sync merge conflict, reported as a BulkBadRequest that names an
 * object set and the local and remote ids of the conflicting object, and on confirmation deletes
 * that object from the local database before asking the application to sync. show checks the
 * request and builds the message from the set name and a readable description read from the
 * database. In the same step it stores the matching resolver in a field, and the positive button
 * later runs that stored resolver through resolveMergeIssue. Resolvers for objects that other rows
 * point to first clear those foreign ids or delete link rows, then delete the object, trying the
 * local id before the remote id. dialogShown stops a second dialog from opening until the current
 * one is dismissed.
 */
package com.server.auditor.ssh.client.utils.mergeissue

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import com.google.gson.Gson
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.HostDBModel
import com.server.auditor.ssh.client.database.models.IdentityDBModel
import com.server.auditor.ssh.client.database.models.ProxyDBModel
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel
import com.server.auditor.ssh.client.database.models.TagHostDBModel
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest
import com.server.auditor.ssh.client.utils.groups.HostManager
import java.util.Locale

/**
 * The shown flag, the helper and the chosen resolver all live on the instance, so the flag only
 * blocks a second dialog opened through this same instance.
 */
class MergeIssueDialog {

    /**
     * Set to true right after the dialog is shown and back to false by the dismiss listener; while
     * it is true, show returns at once. For example, if two bad requests arrive one after the
     * other, only the first is shown and the second is dropped, not queued.
     */
    private var dialogShown = false
    /**
     * Assigned on every show that passes the guard. Its only use is the null check in
     * resolveMergeIssue; the sync itself is requested through App.getInstance().
     */
    private var syncHelper: SyncServiceHelper? = null
    /**
     * This is set as a side effect of resolveObjectName while the message is built in show. The
     * positive button then calls whatever resolver was stored last. An unknown set name clears it.
     */
    private var resolver: ((localId: Long?, remoteId: Long?) -> Unit)? = null

    /**
     * Each setName is the exact object-set string a bulk request carries in objectType.
     * resolveObjectName compares the incoming string against these with plain equality, and each
     * of the fifteen entries has a branch there. The dialog shows only the part before the first
     * underscore as the type, e.g. "sshkeycrypt_set" is shown as "sshkeycrypt".
     */
    enum class ObjectType(val setName: String) {
        Group("group_set"),
        SshConfig("sshconfig_set"),
        TelnetConfig("telnetconfig_set"),
        Host("host_set"),
        Identity("identity_set"),
        PfRule("pfrule_set"),
        Tag("tag_set"),
        TagHost("taghost_set"),
        HostSnippet("hostsnippet_set"),
        Proxy("proxycommand_set"),
        PortKnocking("portknocking_set"),
        Snippet("snippet_set"),
        KnownHost("knownhost_set"),
        HostChain("hostchain_set"),
        SshKey("sshkeycrypt_set");
    }

    /**
     * Does nothing when a dialog from this instance is already open or when the request is
     * incomplete; otherwise it stores the helper, builds and shows the dialog, and marks it as
     * shown.
     */
    fun show(context: Context, request: BulkBadRequest?, syncServiceHelper: SyncServiceHelper?) {
        // Both ids must be present here, even though every description and resolver uses the
        // remote id only when the local one is null. The error message is required although it is
        // only used in the exception text of resolveMergeIssue.
        if (dialogShown || request == null ||
                request.localId == null || request.remoteId == null ||
                request.errorMessage == null) {
            return
        }

        // Stored before the dialog exists, so a later positive press sees the helper from this
        // call.
        syncHelper = syncServiceHelper

        val builder = AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_merge_issue)
                .setIcon(android.R.drawable.ic_dialog_alert)

        builder.run {
            // The format string gets two values: the first segment of the set name (e.g. "host"
            // for "host_set") and the object's description. Evaluating resolveObjectName here is
            // also what assigns the resolver field, so the message has to be built before the
            // positive button can be pressed. Html.fromHtml parses the formatted text as markup,
            // so tags in the resource string are rendered.
            setMessage(Html.fromHtml(String.format(context.getString(R.string.dialog_message_merge_issue),
                    request.objectType.takeFirstSegment(),
                    request.objectType.resolveObjectName(request.localId, request.remoteId))))

            // Cancels the dialog first, which dismisses it and, through the dismiss listener,
            // clears dialogShown. Only then does it run the resolver, so if resolveMergeIssue
            // throws, the dialog is already gone.
            setPositiveButton(R.string.dialog_positive_merge_issue) { dialog, _ ->
                dialog.cancel()
                resolveMergeIssue(request)
            }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            // Fires for the positive button, the cancel button and any other way the dialog is
            // closed, so the flag is reset on every path.
            setOnDismissListener { dialogShown = false }
        }
        builder.show()
        dialogShown = true
    }

    /**
     * Returns the text before the first underscore, or the whole string when it has none:
     * "portknocking_set" becomes "portknocking" and "host" stays "host". Only the first segment is
     * kept, so "a_b_set" becomes "a".
     */
    private fun String.takeFirstSegment(): String =
            if (contains("_")) split("_")[0] else this

    // Picks the resolver for the object type and returns a readable description of the conflicting object.
    private fun String.resolveObjectName(localId: Long?, remoteId: Long?): String =
            when {
                // Each branch stores a lambda that forwards both ids to that type's resolver and
                // returns that type's description. The branches test the receiver string, not the
                // enum, so an objectType that differs in case or spacing falls into the else
                // branch.
                this == ObjectType.Group.setName -> {
                    resolver = { lId, rId -> groupResolver(lId, rId) }
                    getGroupTitle(localId, remoteId)
                }
                this == ObjectType.Host.setName -> {
                    resolver = { lId, rId -> hostResolver(lId, rId) }
                    getHostLabel(localId, remoteId)
                }
                this == ObjectType.SshConfig.setName -> {
                    resolver = { lId, rId -> sshConfigResolver(lId, rId) }
                    getSshConfigLabel(localId, remoteId)
                }
                this == ObjectType.TelnetConfig.setName -> {
                    resolver = { lId, rId -> telnetConfigResolver(lId, rId) }
                    getTelnetConfigDescription(localId, remoteId)
                }
                this == ObjectType.Proxy.setName -> {
                    resolver = { lId, rId -> proxyCommandResolver(lId, rId) }
                    getProxyLabel(localId, remoteId)
                }
                this == ObjectType.Identity.setName -> {
                    resolver = { lId, rId -> identityResolver(lId, rId) }
                    getIdentityLabel(localId, remoteId)
                }
                this == ObjectType.SshKey.setName -> {
                    resolver = { lId, rId -> sshKeyResolver(lId, rId) }
                    getSshKeyLabel(localId, remoteId)
                }
                this == ObjectType.Tag.setName -> {
                    resolver = { lId, rId -> tagResolver(lId, rId) }
                    getTagLabel(localId, remoteId)
                }
                this == ObjectType.TagHost.setName -> {
                    resolver = { lId, rId -> tagHostResolver(lId, rId) }
                    getTagHostDescription(localId, remoteId)
                }
                this == ObjectType.PfRule.setName -> {
                    resolver = { lId, rId -> portForwardingRuleResolver(lId, rId) }
                    getPortForwardingRuleLabel(localId, remoteId)
                }
                this == ObjectType.HostSnippet.setName -> {
                    resolver = { lId, rId -> hostSnippetResolver(lId, rId) }
                    getHostSnippetDescription(localId, remoteId)
                }
                this == ObjectType.PortKnocking.setName -> {
                    resolver = { lId, rId -> portKnockingResolver(lId, rId) }
                    getPortKnockingDescription(localId, remoteId)
                }
                this == ObjectType.Snippet.setName -> {
                    resolver = { lId, rId -> snippetResolver(lId, rId) }
                    getSnippetDescription(localId, remoteId)
                }
                this == ObjectType.KnownHost.setName -> {
                    resolver = { lId, rId -> knownHostResolver(lId, rId) }
                    getKnownHostDescription(localId, remoteId)
                }
                this == ObjectType.HostChain.setName -> {
                    resolver = { lId, rId -> hostChainResolver(lId, rId) }
                    getHostChainDescription(localId, remoteId)
                }
                else -> {
                    // Clearing the resolver means a positive press on this dialog reaches the
                    // IllegalStateException in resolveMergeIssue, instead of running a resolver
                    // left over from an earlier request. The returned text, which names the set
                    // and both ids, becomes the dialog's description.
                    resolver = null
                    IllegalArgumentException("MergeIssueResolver cannot handle $this object " +
                            "hasLocalId=${localId != null}" +
                            "; hasRemoteId=${remoteId != null}")
                    "Cannot handle $this object with local id = $localId; remote id = $remoteId"
                }
            }

    /**
     * Runs the resolver chosen while the message was built, then asks the application to sync. The
     * let returns Unit, which is non-null, so the elvis throw happens only when no resolver was
     * stored. Its message includes the error text and the set name serialized by Gson, e.g.
     * {"host_set"}.
     */
    private fun resolveMergeIssue(request: BulkBadRequest) {
        resolver?.let { it(request.localId, request.remoteId) }
                ?: throw IllegalStateException("Cannot handle merge issue by error: ${request.errorMessage}; {${Gson().toJson(request.objectType)}}")
        // This check comes after the resolver has already edited the database, so a null helper
        // throws with the deletion already applied and no sync requested.
        if (syncHelper == null) throw NullPointerException()
        // The sync is requested through the application singleton, not through syncHelper.
        App.getInstance().triggerSync()
    }

    /**
     * Looks up the chain by local id when there is one, otherwise by remote id; the safe casts
     * turn a row of another model type into null. A found chain gives "Host chain " followed by
     * chainigHosts. A missing one gives a fallback text with both ids, so the dialog still opens.
     */
    private fun getHostChainDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase()
                    .chainHostsAdapter
                    .run {
                        when {
                            localId != null -> getItemByLocalId(localId) as? ChainHostsDBModel
                            remoteId != null -> getItemByRemoteId(remoteId) as? ChainHostsDBModel
                            else -> null
                        }
                    }?.let { hostChain ->
                        "Host chain ${hostChain.chainigHosts}"
                    } ?: IllegalArgumentException("MergeIssueDialog hostchain_set ChainHostsDBModel is null")
                    .run { "Host chain model with localId = $localId; remoteId = $remoteId" }

    /**
     * Deletes only the chain row; no references are cleared before it is removed.
     */
    private fun hostChainResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase()
                    .chainHostsAdapter
                    .run {
                        when {
                            localId != null -> removeItemByLocalId(localId)
                            remoteId != null -> removeItemByRemoteId(remoteId)
                            else -> {}
                        }
                    }

    /**
     * Deletes every tag-host and snippet-host link row whose host_id equals the given local host
     * id. hostResolver calls it before removing the host, so these rows do not outlive it.
     */
    private fun removeHostReferences(hostId: Long) {
        App.getDatabase()
                .apply {
                    val tagHostAdapter = tagHostAdapter
                    val snippetHostAdapter = snippetHostAdapter

                    tagHostAdapter.remove("host_id == $hostId")
                    snippetHostAdapter.remove("host_id == $hostId")
                }
    }

    /**
     * Describes a snippet-host link. The link row is found by local or remote id, and its hostId
     * and snippetId are then looked up as local ids. With both found, the text names the host
     * address and the snippet title. If either is missing, it shows the raw ids instead, and if
     * the link itself is missing, it falls back to a text with the request's ids.
     */
    private fun getHostSnippetDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().run {
                val snippetHostAdapter = snippetHostAdapter
                val hostAdapter = hostAdapter
                val snippetAdapter = snippetAdapter

                snippetHostAdapter.run {
                    when {
                        localId != null -> getItemByLocalId(localId) as? SnippetHostDBModel
                        remoteId != null -> getItemByRemoteId(remoteId) as? SnippetHostDBModel
                        else -> null
                    }?.let { model ->
                        hostAdapter.getItemByLocalId(model.hostId).let { host ->
                            snippetAdapter.getItemByLocalId(model.snippetId).let { snippet ->
                                if (host != null && snippet != null) {
                                    "Host'n'Snippet bulk model" +
                                            " with ${host.address} host and ${snippet.title} snippet"
                                } else {
                                    "Host'n'Snippet bulk model with ${model.hostId} host and ${model.snippetId} snippet"
                                }
                            }
                        }
                    } ?: IllegalArgumentException("MergeIssueDialog hostsnippet_set SnippetHostDBModel is null")
                    .run { "Host'n'Snippet bulk model with localId = $localId; remoteId = $remoteId" }
                }
            }

    /**
     * With a local id, link rows are removed and then the host. With only a remote id, the host is
     * loaded first, because link rows are matched on its local id (idInDatabase); if no host has
     * that remote id, nothing is deleted. In both cases the links go before the host.
     */
    private fun hostResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().hostAdapter.run {
                when {
                    localId != null -> {
                        removeHostReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { host ->
                            removeHostReferences(host.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Sets identityId to null on every SSH config, Telnet config and proxy that points at the
     * identity, and saves each one by its local id. These rows stay but lose the link.
     * editByLocalId takes an Int, so the Long id is narrowed with toInt.
     */
    private fun clearIdentityReferences(identityId: Long) =
            App.getDatabase()
                    .run {
                        val sshConfig = sshConfigAdapter
                        val telnetConfig = telnetConfigAdapter
                        val proxy = proxyAdapter

                        (sshConfig.getItemList("identity_id = $identityId") as List<SshRemoteConfigDBModel>)
                                .forEach { model ->
                                    model.identityId = null
                                    sshConfig.editByLocalId(model.idInDatabase.toInt(), model)
                                }

                        (telnetConfig.getItemList("identity_id = $identityId") as List<TelnetRemoteConfigDBModel>)
                                .forEach { model ->
                                    model.identityId = null
                                    telnetConfig.editByLocalId(model.idInDatabase.toInt(), model)
                                }

                        (proxy.getItemList("identity_id = $identityId") as List<ProxyDBModel>)
                                .forEach { model ->
                                    model.identityId = null
                                    proxy.editByLocalId(model.idInDatabase.toInt(), model)
                                }
                    }

    /**
     * With a local id, the host's application model is passed to HostManager.getDisplayName; with
     * only a remote id, the stored title is used. So the same host can be labelled differently
     * depending on which id the request carries. A missing host gives an empty string.
     */
    private fun getHostLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().hostAdapter.run {
                return when {
                    localId != null -> getApplicationModel(localId)?.let { dbModel ->
                        HostManager.getDisplayName(dbModel)
                    } ?: ""
                    remoteId != null -> getItemByRemoteId(remoteId)?.title ?: ""
                    else -> ""
                }
            }

    /**
     * Follows the same order as hostResolver: references are cleared using the local id, then the
     * identity is deleted. A remote id that matches no identity deletes nothing.
     */
    private fun identityResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().identityAdapter.run {
                when {
                    localId != null -> {
                        clearIdentityReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { identity ->
                            clearIdentityReferences(identity.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Uses the title unless it is null or empty, in which case the username is used. The final
     * elvis turns a missing identity or a null username into "". Example: title "" with username
     * "root" gives "root", and title "prod" gives "prod".
     */
    private fun getIdentityLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().identityAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)?.let { model -> model.title?.let {
                        if (model.title.isEmpty()) {
                            model.username
                        } else {
                            it
                        }
                    } ?: model.username }
                    remoteId != null -> getItemByRemoteId(remoteId)?.let { model -> model.title?.let {
                        if (model.title.isEmpty()) {
                            model.username
                        } else {
                            it
                        }
                    } ?: model.username  }
                    else -> ""
                } ?: ""
            }

    /**
     * Detaches rather than deletes what belongs to a group. Hosts in it get groupId null, and
     * groups returned for this id get parentGroupId null; each is saved back by its local id.
     * groupResolver removes the group itself afterwards.
     */
    private fun unlinkGroup(groupId: Long) {
        App.getDatabase()
                .run {
                    val groups = groupAdapter
                    val hosts = hostAdapter

                    hosts.getItemsListByGroupId(groupId).forEach { host ->
                        host.groupId = null
                        hosts.editByLocalId(host.idInDatabase.toInt(), host)
                    }

                    groups.getItemsListByGroupId(groupId).forEach { group ->
                        group.parentGroupId = null
                        groups.editByLocalId(group.idInDatabase.toInt(), group)
                    }
                }
    }

    /**
     * Looks up the group title by local id, otherwise by remote id; a missing group or a null
     * title gives "".
     */
    private fun getGroupTitle(localId: Long?, remoteId: Long?): String =
            App.getDatabase().groupAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)?.title
                    remoteId != null -> getItemByRemoteId(remoteId)?.title
                    else -> ""
                } ?: ""
            }

    /**
     * Unlinks hosts and groups before deleting the group, resolving a remote id to the group's
     * local id first. An unmatched remote id deletes nothing.
     */
    private fun groupResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().groupAdapter.run {
                when {
                    localId != null -> {
                        unlinkGroup(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { group ->
                            unlinkGroup(group.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Collects every host and group whose ssh_config_id equals the given local config id, then
     * clears that field on each and saves it. The hosts and groups stay and only lose the config.
     */
    private fun clearSshConfigReferences(sshConfigId: Long) =
            App.getDatabase()
                    .run {
                        val hosts = hostAdapter
                        val groups = groupAdapter
                        val hostList = ArrayList<HostDBModel>()
                        val groupList = ArrayList<GroupDBModel>()

                        hostList.addAll(hosts.getItemList("ssh_config_id = $sshConfigId") as List<HostDBModel>)
                        groupList.addAll(groups.getItemList("ssh_config_id = $sshConfigId") as List<GroupDBModel>)

                        hostList.forEach { model ->
                            model.sshConfigId = null
                            hosts.editByLocalId(model.idInDatabase.toInt(), model)
                        }

                        groupList.forEach { model ->
                            model.sshConfigId = null
                            groups.editByLocalId(model.idInDatabase.toInt(), model)
                        }
                    }

    /**
     * Clears references before deleting. A remote id is first resolved to the config's local id,
     * because hosts and groups store the local id; an unmatched remote id deletes nothing.
     */
    private fun sshConfigResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().sshConfigAdapter.run {
                when {
                    localId != null -> {
                        clearSshConfigReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { config ->
                            clearSshConfigReferences(config.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Describes an SSH config by what uses it rather than by its own fields. The host and group
     * lists are filled by the config's local id, and a remote id is looked up first; an unmatched
     * remote id leaves both lists empty. The result is the first host's address when any host uses
     * the config, otherwise the first group's title, otherwise the "not related" text. Example:
     * two hosts and one group give the first host's address, while no hosts and one group give
     * that group's title.
     */
    private fun getSshConfigLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().run {
                val hosts = hostAdapter
                val groups = groupAdapter
                val hostList = ArrayList<HostDBModel>()
                val groupList = ArrayList<GroupDBModel>()

                when {
                    localId != null -> {
                        hostList.addAll(hosts.getItemList("ssh_config_id = $localId") as List<HostDBModel>)
                        groupList.addAll(groups.getItemList("ssh_config_id = $localId") as List<GroupDBModel>)
                    }
                    remoteId != null -> {
                        sshConfigAdapter.getItemByRemoteId(remoteId)?.let { config ->
                            hostList.addAll(hosts.getItemList("ssh_config_id = ${config.idInDatabase}") as List<HostDBModel>)
                            groupList.addAll(groups.getItemList("ssh_config_id = ${config.idInDatabase}") as List<GroupDBModel>)
                        }
                    }
                }

                when {
                    hostList.isEmpty() && groupList.isEmpty() -> {
                        TermiusApplication.getInstance().run { getString(R.string.dialog_merge_issue_ssh_config_not_related) }
                    }
                    hostList.isNotEmpty() -> {
                        String.format(TermiusApplication.getInstance().getString(R.string.dialog_merge_issue_ssh_config), hostList[0].address)
                    }
                    else -> {
                        String.format(TermiusApplication.getInstance().getString(R.string.dialog_merge_issue_ssh_config_group), groupList[0].title)
                    }
                }
            }

    /**
     * Uses the same lookup and precedence as getSshConfigLabel, but matches on telnet_config_id
     * and uses the Telnet string resources.
     */
    private fun getTelnetConfigDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().run {
                val hosts = hostAdapter
                val groups = groupAdapter
                val hostList = ArrayList<HostDBModel>()
                val groupList = ArrayList<GroupDBModel>()

                when {
                    localId != null -> {
                        hostList.addAll(hosts.getItemList("telnet_config_id = $localId") as List<HostDBModel>)
                        groupList.addAll(groups.getItemList("telnet_config_id = $localId") as List<GroupDBModel>)
                    }
                    remoteId != null -> {
                        telnetConfigAdapter.getItemByRemoteId(remoteId).run {
                            hostList.addAll(hosts.getItemList("telnet_config_id = $idInDatabase") as List<HostDBModel>)
                            groupList.addAll(groups.getItemList("telnet_config_id = $idInDatabase") as List<GroupDBModel>)
                        }
                    }
                }

                when {
                    hostList.isEmpty() && groupList.isEmpty() -> {
                        TermiusApplication.getInstance().run { getString(R.string.dialog_merge_issue_telnet_config_not_related) }
                    }
                    hostList.isNotEmpty() -> {
                        String.format(TermiusApplication.getInstance().run { getString(R.string.dialog_merge_issue_telnet_config) }, hostList[0].address)
                    }
                    else -> {
                        String.format(TermiusApplication.getInstance().run { getString(R.string.dialog_merge_issue_telnet_config_group) }, groupList[0].title)
                    }
                }
            }

    /**
     * Clears host and group references, then deletes the config. A remote id is first resolved to
     * the config's local id, and an unmatched one deletes nothing.
     */
    private fun telnetConfigResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().telnetConfigAdapter.run {
                when {
                    localId != null -> {
                        clearTelnetConfigReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { config ->
                            clearTelnetConfigReferences(config.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Mirrors clearSshConfigReferences for telnet_config_id: matching hosts and groups keep
     * existing, with telnetConfigId set to null.
     */
    private fun clearTelnetConfigReferences(telnetConfigId: Long) =
            App.getDatabase()
                    .run {
                        val hosts = hostAdapter
                        val groups = groupAdapter
                        val hostList = ArrayList<HostDBModel>()
                        val groupList = ArrayList<GroupDBModel>()

                        hostList.addAll(hosts.getItemList("telnet_config_id = $telnetConfigId") as List<HostDBModel>)
                        groupList.addAll(groups.getItemList("telnet_config_id = $telnetConfigId") as List<GroupDBModel>)

                        hostList.forEach { model ->
                            model.telnetConfigId = null
                            hosts.editByLocalId(model.idInDatabase.toInt(), model)
                        }

                        groupList.forEach { model ->
                            model.telnetConfigId = null
                            groups.editByLocalId(model.idInDatabase.toInt(), model)
                        }
                    }

    /**
     * Looks up the key label by local id, otherwise by remote id; a missing key or a null label
     * gives "".
     */
    private fun getSshKeyLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().sshKeyAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.label ?: ""
            }

    /**
     * Identities that point at the key lose their sshKeyId before the key is deleted. The remote
     * path loads the key first to get its local id.
     */
    private fun sshKeyResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().sshKeyAdapter.run {
                when {
                    localId != null -> {
                        clearSshKeyReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { key ->
                            clearSshKeyReferences(key.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Sets sshKeyId to null on every identity whose ssh_key_id matches, and saves each one by its
     * local id.
     */
    private fun clearSshKeyReferences(sshKeyId: Long) =
            App.getDatabase()
                    .run {
                        val identities = identityAdapter

                        (identities.getItemList("ssh_key_id = $sshKeyId") as List<IdentityDBModel>).forEach { model ->
                            model.sshKeyId = null
                            identities.editByLocalId(model.idInDatabase.toInt(), model)
                        }
                    }

    /**
     * Looks up the tag title by local id, otherwise by remote id; "" when the tag or its title is
     * missing.
     */
    private fun getTagLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().tagAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.title ?: ""
            }

    /**
     * Hosts and groups only clear a field on their dependants, but a tag's tag-host link rows are
     * deleted outright, and then the tag itself. A remote id is turned into the local id first.
     */
    private fun tagResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().tagAdapter.run {
                when {
                    localId != null -> {
                        removeTagHostLinks(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { tag ->
                            removeTagHostLinks(tag.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Fetches the link rows with this tag_id and deletes each one by its own local id.
     */
    private fun removeTagHostLinks(tagId: Long) =
            App.getDatabase().tagHostAdapter.run {
                getItemList("tag_id = $tagId").forEach { model ->
                    removeItemByLocalId((model as TagHostDBModel).idInDatabase)
                }
            }

    /**
     * Returns the formatted text with the host address and tag title only when the link, its tag
     * and its host are all found. The return inside the nested also blocks leaves the whole
     * function.
     */
    private fun getTagHostDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().run {
                val tagHostAdapter = tagHostAdapter
                val tagAdapter = tagAdapter
                val hostAdapter = hostAdapter

                tagHostAdapter.run {
                    when {
                        localId != null -> getItemByLocalId(localId)
                        remoteId != null -> getItemByRemoteId(remoteId)
                        else -> null
                    }?.also { model ->
                        tagAdapter.getItemByLocalId(model.tagId)?.also { tag ->
                            hostAdapter.getItemByLocalId(model.hostId)?.also { host ->
                                return String.format(Locale.ENGLISH, TermiusApplication.getInstance().resources.getString(R.string.dialog_merge_issue_tag_host), host.address, tag.title)
                            }
                        }
                    }
                    // Reached when the link, its tag or its host is missing.
                    return ""
                }
            }

    /**
     * Only the link row is removed; the tag and the host stay.
     */
    private fun tagHostResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().tagHostAdapter.run {
                when {
                    localId != null -> removeItemByLocalId(localId)
                    remoteId != null -> removeItemByRemoteId(remoteId)
                    else -> {}
                }
            }

    /**
     * Port forwarding rules are deleted directly, with no references cleared first.
     */
    private fun portForwardingRuleResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().pfRuleAdapter.run {
                when {
                    localId != null -> removeItemByLocalId(localId)
                    remoteId != null -> removeItemByRemoteId(remoteId)
                    else -> {}
                }
            }

    /**
     * Only the snippet-host link row is removed; the snippet and the host stay.
     */
    private fun hostSnippetResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().snippetHostAdapter.run {
                when {
                    localId != null -> removeItemByLocalId(localId)
                    remoteId != null -> removeItemByRemoteId(remoteId)
                    else -> {}
                }
            }

    /**
     * Deletes each snippet-host link with this snippet_id by its own local id.
     */
    private fun removeSnippetLinks(snippetId: Long) =
            App.getDatabase().snippetHostAdapter.run {
                getItemList("snippet_id = $snippetId").forEach { model ->
                    removeItemByLocalId((model as SnippetHostDBModel).idInDatabase)
                }
            }

    /**
     * Removes the snippet's links, then the snippet. A remote id is resolved to the local id
     * first, and an unmatched one deletes nothing.
     */
    private fun snippetResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().snippetAdapter.run {
                when {
                    localId != null -> {
                        removeSnippetLinks(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { snippet ->
                            removeSnippetLinks(snippet.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Gives "Snippet model " followed by the title, or a fallback text with both ids when no
     * snippet is found.
     */
    private fun getSnippetDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().snippetAdapter.run {
                when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.let { model ->
                    "Snippet model ${model.title}"
                } ?: IllegalArgumentException("MergeIssueDialog snippet_set SnippetDBModel is null")
                        .run { "Snippet model with localId = $localId; remoteId = $remoteId" }
            }

    /**
     * Formats host, local port and remote port into the pfrule resource. Locale.ENGLISH keeps
     * number formatting independent of the device locale. A missing rule gives "".
     */
    private fun getPortForwardingRuleLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().pfRuleAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.let { model ->
                    String.format(
                            Locale.ENGLISH,
                            TermiusApplication.getInstance().run { resources.getString(R.string.dialog_merge_issue_pfrule) },
                            model.host,
                            model.localPort,
                            model.remotePort
                    )
                } ?: ""
            }

    /**
     * Gives "host:port" when port is above zero and the host alone otherwise. Example: host "jump"
     * with port 2222 gives "jump:2222", and with port 0 gives "jump". A missing proxy or a null
     * host gives "".
     */
    private fun getProxyLabel(localId: Long?, remoteId: Long?): String =
            App.getDatabase().proxyAdapter.run {
                return when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.run {
                    when {
                        port > 0 -> "$host:$port"
                        else -> host
                    }
                } ?: ""
            }

    /**
     * Only SSH configs are checked: each one with this proxy_id gets proxyId set to null and is
     * saved by its local id.
     */
    private fun clearProxyReferences(proxyId: Long) =
            App.getDatabase().sshConfigAdapter.run {
                val sshConfigList = ArrayList<SshRemoteConfigDBModel>()

                sshConfigList.addAll(getItemList("proxy_id = $proxyId") as List<SshRemoteConfigDBModel>)

                sshConfigList.forEach { model ->
                    model.proxyId = null
                    editByLocalId(model.idInDatabase.toInt(), model)
                }
            }

    /**
     * Clears the SSH config references, then deletes the proxy. A remote id is resolved to the
     * local id first, and an unmatched one deletes nothing.
     */
    private fun proxyCommandResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().proxyAdapter.run {
                when {
                    localId != null -> {
                        clearProxyReferences(localId)
                        removeItemByLocalId(localId)
                    }
                    remoteId != null -> {
                        getItemByRemoteId(remoteId)?.let { proxy ->
                            clearProxyReferences(proxy.idInDatabase)
                            removeItemByRemoteId(remoteId)
                        }
                    }
                    else -> {}
                }
            }

    /**
     * Gives "Port knocking model " followed by the title, or a fallback text with both ids when
     * nothing is found.
     */
    private fun getPortKnockingDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().portKnockingAdapter.run {
                when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.let { model ->
                    "Port knocking model ${model.title}"
                } ?: IllegalArgumentException("MergeIssueDialog portknocking_set PortKnockingDBModel is null")
                        .run { "Port knocking model with localId = $localId; remoteId = $remoteId" }
            }

    /**
     * Deletes the port knocking row directly, with no references cleared.
     */
    private fun portKnockingResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().portKnockingAdapter.run {
                when {
                    localId != null -> removeItemByLocalId(localId)
                    remoteId != null -> removeItemByRemoteId(remoteId)
                    else ->  {}
                }
            }

    /**
     * Gives the hostname and the public key separated by a newline, or a fallback text with both
     * ids when nothing is found.
     */
    private fun getKnownHostDescription(localId: Long?, remoteId: Long?): String =
            App.getDatabase().knownHostAdapter.run {
                when {
                    localId != null -> getItemByLocalId(localId)
                    remoteId != null -> getItemByRemoteId(remoteId)
                    else -> null
                }?.let { model ->
                    "Known host ${model.hostname}\n${model.publicKey}"
                } ?: IllegalArgumentException("MergeIssueDialog knownhost_set KnownHostDBModel is null")
                        .run { "Known host model with localId = $localId; remoteId = $remoteId" }
            }

    /**
     * Deletes the known host row directly, with no references cleared.
     */
    private fun knownHostResolver(localId: Long?, remoteId: Long?) =
            App.getDatabase().knownHostAdapter.run {
                when {
                    localId != null -> removeItemByLocalId(localId)
                    remoteId != null -> removeItemByRemoteId(remoteId)
                    else ->  {}
                }
            }

}
