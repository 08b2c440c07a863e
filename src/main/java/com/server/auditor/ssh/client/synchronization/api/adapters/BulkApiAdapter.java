/*
 * Keeps an ordered list of Table entries, one per synced database table, plus a map from set name
 * to the sync model class that drives encryption. upload() builds one body from every table in
 * list order, posts it, and then matches the server's answers to the sent items by position to
 * store server ids and mark rows synced. download() walks the same list, so parent rows are stored
 * before the rows whose references have to be resolved against them. reference() and localId()
 * both find other tables through table(set), so every set they name must be in the list. fullSync
 * in SyncServiceHelper calls upload first and downloads only after a 2xx upload with no conflicts.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.server.auditor.ssh.client.crypto.ApiSyncProvider;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.SyncModelMapper;
import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostRemoteCreator;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHost;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnocking;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.Proxy;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.Snippet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigWithoutForeign;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKey;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulkLocal;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.HostIdListUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Bulk upload of local rows. Each bulk model offers a BulkItemCreator (BULK_CREATOR) that turns one database
 * model into the item sent under its "*_set" key.
 * <p>
 * upload() sends every row created or changed here (status STATUS_UPDATED) in one request: a row the server
 * does not know yet as "local_id", a known one as "id"; a reference to a row that has no server id yet is the
 * path "&lt;set&gt;/&lt;local_id&gt;" of that row in the same request (known rows carry their "local_id" too,
 * for the server to name them in a conflict). Rows deleted here go under "delete_set".
 * The answer gives each new row its server id. download(since) writes what the server has (changed after
 * "since") into the database, references mapped back to local ids.
 * <p>
 * The fields that the sync models mark @Labeled or @Cryptable (labels, addresses, user names, passwords, keys,
 * scripts...) travel encrypted: shared rows under the team key, the others under the personal key
 * (SyncModelMapper with the ApiSyncProvider); downloads are decrypted the same way.
 */
public class BulkApiAdapter {

    /**
     * Implemented by the bulk models' BULK_CREATOR fields; the writers turn the returned object
     * into JSON with Gson and then add the reference fields.
     */
    public interface BulkItemCreator<T, M> {
        T createItem(M model);
    }

    /** The answer of an upload: null conflicts when it went through. */
    public static final class UploadResult {
        /**
         * The HTTP code of the post, or 200 when there was nothing to send.
         */
        public final int status;
        /**
         * A list only when the server answered 400, and possibly empty then; null for every other
         * outcome.
         */
        public final List<BulkBadRequest> conflicts;

        UploadResult(int status, List<BulkBadRequest> conflicts) {
            this.status = status;
            this.conflicts = conflicts;
        }
    }

    private interface ItemWriter<M extends BaseDBModel> {
        /**
         * Returns the table-specific fields only; collect() adds local_id, id, updated_at and
         * is_shared afterwards.
         */
        JsonObject write(M model);
    }

    private interface ItemReader<M extends BaseDBModel> {
        /**
         * Fills the table-specific fields only; store() sets the server id, updated_at, the shared
         * flag and the status itself.
         */
        void read(JsonObject item, M model);
    }

    private interface ModelFactory<M extends BaseDBModel> {
        /**
         * Supplies an empty model for a downloaded row whose server id has no local row yet.
         */
        M create();
    }

    /** One synced table: its set name, its adapter and how its rows become items and back. */
    private static final class Table<M extends BaseDBModel> {
        /**
         * Used as the JSON key of the item list, as the "type" of delete_set entries and as the
         * prefix of a "set/local_id" reference path.
         */
        final String set;
        final DbAdapterAbstract<M> adapter;
        final ItemWriter<M> writer;
        final ItemReader<M> reader;
        final ModelFactory<M> factory;

        Table(String set, DbAdapterAbstract<M> adapter, ModelFactory<M> factory, ItemWriter<M> writer,
              ItemReader<M> reader) {
            this.set = set;
            this.adapter = adapter;
            this.factory = factory;
            this.writer = writer;
            this.reader = reader;
        }
    }

    private final Gson gson = new Gson();
    private final Database database;
    /**
     * Order matters for both directions: items are posted in this order, and download stores sets
     * in this order so references resolve.
     */
    private final List<Table<?>> tables = new ArrayList<>();
    /** The sync model whose @Labeled/@Cryptable fields name the encrypted values of each set. */
    private final Map<String, Class<?>> models = new HashMap<>();
    /**
     * Encrypts marked fields of outgoing items and maps incoming items back through the same
     * provider.
     */
    private final SyncModelMapper mapper = new SyncModelMapper(new ApiSyncProvider(new EncryptionHelper()));

    public BulkApiAdapter(Database database) {
        this.database = database;
        // parents before the rows that point at them
        tables.add(new Table<>("sshkeycrypt_set", database.getSshKeyAdapter(), SshKeyDBModel::new, this::writeSshKey,
                this::readSshKey));
        tables.add(new Table<>("identity_set", database.getIdentityAdapter(), IdentityDBModel::new,
                this::writeIdentity, this::readIdentity));
        tables.add(new Table<>("proxycommand_set", database.getProxyAdapter(), ProxyDBModel::new, this::writeProxy,
                this::readProxy));
        tables.add(new Table<>("snippet_set", database.getSnippetAdapter(), SnippetDBModel::new, this::writeSnippet,
                this::readSnippet));
        // SSH configs point at identities, proxies and snippets, all of which come earlier in the
        // list.
        tables.add(new Table<>("sshconfig_set", database.getSshConfigAdapter(), SshRemoteConfigDBModel::new,
                this::writeSshConfig, this::readSshConfig));
        tables.add(new Table<>("telnetconfig_set", database.getTelnetConfigAdapter(), TelnetRemoteConfigDBModel::new,
                this::writeTelnetConfig, this::readTelnetConfig));
        // Groups point at SSH and telnet configs, and at other groups; the group-to-group case is
        // handled by a second pass in download().
        tables.add(new Table<>("group_set", database.getGroupAdapter(), GroupDBModel::new, this::writeGroup,
                this::readGroup));
        // Hosts point at groups and configs, so they come after both.
        tables.add(new Table<>("host_set", database.getHostAdapter(), HostDBModel::new, this::writeHost,
                this::readHost));
        tables.add(new Table<>("tag_set", database.getTagAdapter(), TagDBModel::new, this::writeTag, this::readTag));
        // Tag links point at tags and hosts, so they follow both.
        tables.add(new Table<>("taghost_set", database.getTagHostAdapter(), TagHostDBModel::new, this::writeTagHost,
                this::readTagHost));
        tables.add(new Table<>("hostsnippet_set", database.getSnippetHostAdapter(), SnippetHostDBModel::new,
                this::writeSnippetHost, this::readSnippetHost));
        tables.add(new Table<>("pfrule_set", database.getPfRuleAdapter(), RuleDBModel::new, this::writeRule,
                this::readRule));
        tables.add(new Table<>("portknocking_set", database.getPortKnockingAdapter(), PortKnockingDBModel::new,
                this::writePortKnocking, this::readPortKnocking));
        tables.add(new Table<>("knownhost_set", database.getKnownHostAdapter(), KnownHostsDBModel::new,
                this::writeKnownHost, this::readKnownHost));
        // Chains point at an SSH config and at several hosts, so they come last.
        tables.add(new Table<>("hostchain_set", database.getChainHostsAdapter(), ChainHostsDBModel::new,
                this::writeChainHost, this::readChainHost));
        // Only 11 of the 15 sets have an entry. telnetconfig_set, taghost_set, hostsnippet_set and
        // hostchain_set are neither encrypted on upload nor mapped on download.
        models.put("sshkeycrypt_set", SshKey.class);
        models.put("identity_set", IdentityWithoutForeign.class);
        models.put("proxycommand_set", Proxy.class);
        models.put("snippet_set", Snippet.class);
        models.put("sshconfig_set", SshConfigWithoutForeign.class);
        models.put("group_set", GroupWithoutForeign.class);
        models.put("host_set", HostWithoutForeign.class);
        models.put("tag_set", Tag.class);
        models.put("pfrule_set", RuleWithoutForeign.class);
        models.put("portknocking_set", PortKnocking.class);
        models.put("knownhost_set", KnownHost.class);
    }

    /** Whether any row waits to be sent. */
    public boolean hasChanges() {
        // The condition is "not synced", so rows marked deleted count as changes as well as
        // updated ones; the loop returns at the first table that has any.
        for (Table<?> table : tables) {
            if (!table.adapter.getItemList(DbAdapterAbstract.STATUS + " != " + DbAdapterAbstract.STATUS_SYNCED)
                    .isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ---- upload ----

    /** The request body of the rows to send. */
    public JsonObject buildUploadBody() {
        // Sets with no items are left out, so a body of size 0 means there is nothing to send.
        JsonObject body = new JsonObject();
        // One deletion list is shared by all tables; each entry names its table through "type".
        JsonArray deleted = new JsonArray();
        for (Table<?> table : tables) {
            JsonArray items = new JsonArray();
            // Besides filling the arrays, collect removes deleted rows that never reached the
            // server, so building a body changes the database even when nothing is posted.
            collect(table, items, deleted);
            if (items.size() > 0) {
                body.add(table.set, items);
            }
        }
        if (deleted.size() > 0) {
            body.add("delete_set", deleted);
        }
        return body;
    }

    private <M extends BaseDBModel> void collect(Table<M> table, JsonArray items, JsonArray deleted) {
        // The order these rows come back in is the order of the sent array, and applyAnswer relies
        // on that order matching the server's answer array.
        for (M model : table.adapter.getItemList(DbAdapterAbstract.STATUS + " = " + DbAdapterAbstract.STATUS_UPDATED)) {
            JsonObject item = table.writer.write(model);
            // every item names its row, so that a conflict can point at it
            item.addProperty("local_id", model.getIdInDatabase());
            if (model.getIdOnServer() == null) {
                // A creator's output may carry an "id"; it is dropped so the server treats the row
                // as new and uses local_id for it.
                item.remove("id");
            } else {
                item.addProperty("id", model.getIdOnServer());
            }
            item.addProperty("updated_at", model.getUpdatedAtTime());
            item.addProperty("is_shared", model.isShared());
            if (models.containsKey(table.set)) {
                // Runs after every plain field has been added, so the fields the model class marks
                // are encrypted in their final form; the shared flag picks the key.
                mapper.encrypt(item, models.get(table.set), model.isShared());
            }
            items.add(item);
        }
        for (M model : table.adapter.getItemList(DbAdapterAbstract.STATUS + " = " + DbAdapterAbstract.STATUS_DELETED)) {
            // A deleted row with no server id is dropped from the database here and is not listed.
            if (model.getIdOnServer() == null) {
                // never reached the server: nothing to tell it
                table.adapter.removeItemByLocalId(model.getIdInDatabase());
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("type", table.set);
            item.addProperty("id", model.getIdOnServer());
            deleted.add(item);
        }
    }

    /**
     * Sends the changed rows. 200: every sent row is marked synced and new rows get their server ids; 400: the
     * conflicts the server reported, nothing changed.
     */
    public UploadResult upload(SyncRestInterface rest) throws IOException {
        JsonObject body = buildUploadBody();
        // Nothing to send counts as success without a request, so fullSync goes straight on to the
        // download.
        if (body.size() == 0) {
            return new UploadResult(200, null);
        }
        Response<JsonObject> response = rest.postBulk(body).execute();
        // The conflicts come from the "errors" array of the error body, one BulkBadRequest each;
        // no row is touched, so every row stays queued for the next try.
        if (response.code() == 400) {
            List<BulkBadRequest> conflicts = new ArrayList<>();
            JsonObject errors = gson.fromJson(response.errorBody().string(), JsonObject.class);
            if (errors != null && errors.has("errors")) {
                for (JsonElement error : errors.getAsJsonArray("errors")) {
                    conflicts.add(gson.fromJson(error, BulkBadRequest.class));
                }
            }
            return new UploadResult(400, conflicts);
        }
        // Any other failure leaves every row as it was, and the code is passed on as the status.
        if (!response.isSuccessful() || response.body() == null) {
            return new UploadResult(response.code(), null);
        }
        JsonObject answer = response.body();
        // The server answers each set with an array parallel to the one that was sent.
        for (Table<?> table : tables) {
            if (answer.has(table.set)) {
                applyAnswer(table, body.getAsJsonArray(table.set), answer.getAsJsonArray(table.set));
            }
        }
        // Deletions are taken from the sent body, not the answer; after a success each listed row
        // is removed by its server id.
        if (body.has("delete_set")) {
            for (JsonElement element : body.getAsJsonArray("delete_set")) {
                JsonObject deleted = element.getAsJsonObject();
                Table<?> table = table(deleted.get("type").getAsString());
                table.adapter.removeItemByRemoteId(deleted.get("id").getAsLong());
            }
        }
        return new UploadResult(response.code(), null);
    }

    /**
     * Pairs the i-th answer with the i-th sent item. For example, sent [local 5, local 9] with
     * answer [{id:101},{id:102}] gives row 5 server id 101 and row 9 server id 102.
     */
    private <M extends BaseDBModel> void applyAnswer(Table<M> table, JsonArray sent, JsonArray answers) {
        for (int i = 0; i < answers.size(); i++) {
            JsonObject answer = answers.get(i).getAsJsonObject();
            JsonObject item = sent.get(i).getAsJsonObject();
            long localId = item.get("local_id").getAsLong();
            M model = table.adapter.getItemByLocalId(localId);
            // The row was removed locally while the request was under way, so there is nothing to
            // update.
            if (model == null) {
                continue;
            }
            model.setIdOnServer(answer.get("id").getAsLong());
            // a row changed again while the request was under way stays to be sent
            if (model.getStatus() == DbAdapterAbstract.STATUS_UPDATED
                    && equalsText(model.getUpdatedAtTime(), item.get("updated_at"))) {
                model.setStatus(DbAdapterAbstract.STATUS_SYNCED);
            }
            // Written even when it stays queued, so the new server id is kept and the row is not
            // sent as new a second time.
            table.adapter.putItem(model);
        }
    }

    private static boolean equalsText(String text, JsonElement value) {
        // Compares null-safely; a JSON null or a missing value matches a null time.
        String other = value == null || value.isJsonNull() ? null : value.getAsString();
        return text == null ? other == null : text.equals(other);
    }

    /** A reference to a row of another table: its server id, else the path of the row in this request. */
    private JsonElement reference(String set, Long localId) {
        // A missing local id, or a target row that no longer exists, is sent as JSON null.
        if (localId == null) {
            return JsonNull.INSTANCE;
        }
        BaseDBModel target = table(set).adapter.getItemByLocalId(localId);
        if (target == null) {
            return JsonNull.INSTANCE;
        }
        if (target.getIdOnServer() != null) {
            return new JsonPrimitive(target.getIdOnServer());
        }
        // For example, a host in group local 7 that has no server id yet gets "group_set/7", which
        // matches the local_id 7 that collect() puts on that group's item.
        return new JsonPrimitive(set + "/" + localId);
    }

    /**
     * A linear search over the tables; an unknown name, such as an unexpected "type" in a
     * delete_set, throws IllegalArgumentException, which fullSync reports as -1.
     */
    private Table<?> table(String set) {
        for (Table<?> table : tables) {
            if (table.set.equals(set)) {
                return table;
            }
        }
        throw new IllegalArgumentException(set);
    }

    // ---- download ----

    /**
     * Writes the server's items (its "*_set" lists in full form) into the database and removes the rows the
     * server lists under "delete_set". A row changed here and not yet sent keeps its local state. Returns the
     * server's "now", for the next download.
     */
    public String download(SyncRestInterface rest, String since) throws IOException {
        // since is null on the first sync, when no LAST_SYNC_NOW has been stored.
        Response<JsonObject> response = rest.getBulk(since).execute();
        if (!response.isSuccessful() || response.body() == null) {
            // Thrown as IOException so that fullSync reports -1 and does not store a new "now".
            throw new IOException("download failed: " + response.code());
        }
        JsonObject body = response.body();
        // Sets are stored in table order, so parent rows exist before getItemByRemoteId is used to
        // resolve references to them.
        for (Table<?> table : tables) {
            if (body.has(table.set)) {
                store(table, body.getAsJsonArray(table.set));
                // In the first pass a child listed before its parent gets a null parent_group,
                // since the parent has no row yet. After that pass every group exists and is
                // synced, so the second pass rewrites each one with all parents resolved.
                if (table.set.equals("group_set")) {
                    // parents that came after their children in the list
                    store(table, body.getAsJsonArray(table.set));
                }
            }
        }
        if (body.has("delete_set")) {
            for (JsonElement element : body.getAsJsonArray("delete_set")) {
                JsonObject deleted = element.getAsJsonObject();
                table(deleted.get("type").getAsString()).adapter.removeItemByRemoteId(deleted.get("id").getAsLong());
            }
        }
        // When the answer has no "now", the previous value is handed back, so the next download
        // asks from the same point.
        return body.has("now") ? body.get("now").getAsString() : since;
    }

    private <M extends BaseDBModel> void store(Table<M> table, JsonArray items) {
        for (JsonElement element : items) {
            // Each element is parsed into a new object, so changes mapper.map makes touch only
            // this copy and the list stays intact for the second group pass.
            JsonObject item = gson.fromJson(element, JsonObject.class);
            long id = item.get("id").getAsLong();
            M model = table.adapter.getItemByRemoteId(id);
            // Local changes win: a row that is updated or marked deleted here is left alone, so a
            // pending deletion is not brought back, and the local version is sent on the next
            // upload.
            if (model != null && model.getStatus() != DbAdapterAbstract.STATUS_SYNCED) {
                continue;
            }
            if (model == null) {
                // An unknown server id becomes a new local row carrying that id.
                model = table.factory.create();
                model.setIdOnServer(id);
            }
            if (models.containsKey(table.set)) {
                // The item's is_shared value decides which key is used to map the encrypted
                // fields; a missing or null value counts as not shared.
                mapper.map(item, models.get(table.set), item.has("is_shared") && !item.get("is_shared").isJsonNull()
                        && item.get("is_shared").getAsBoolean());
            }
            table.reader.read(item, model);
            model.setUpdatedAtTime(text(item, "updated_at"));
            model.setShared(item.has("is_shared") && !item.get("is_shared").isJsonNull()
                    && item.get("is_shared").getAsBoolean());
            // Set after the reader has run, so the stored row is synced whatever the reader did.
            model.setStatus(DbAdapterAbstract.STATUS_SYNCED);
            table.adapter.putItem(model);
        }
    }

    /** The local id of the row a downloaded reference ({"id": n} or n) points at. */
    private Long localId(String set, JsonObject item, String field) {
        JsonElement value = item.get(field);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Both forms give the same id, e.g. {"id": 42} and 42 both give 42; with no local row for
        // that id the reference becomes null.
        long remoteId = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsLong() : value.getAsLong();
        BaseDBModel target = table(set).adapter.getItemByRemoteId(remoteId);
        return target != null ? target.getIdInDatabase() : null;
    }

    private static String text(JsonObject item, String field) {
        JsonElement value = item.get(field);
        // These helpers give null for a missing field or a JSON null; text() returns any other
        // value as a string.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Integer integer(JsonObject item, String field) {
        JsonElement value = item.get(field);
        // getAsInt throws on a value that is not a number; the caller of download sees that as a
        // RuntimeException.
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    private static Boolean bool(JsonObject item, String field) {
        JsonElement value = item.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsBoolean();
    }

    // ---- the items of each table ----

    private JsonObject writeGroup(GroupDBModel model) {
        // The creator is picked by whether the server knows the row; the reference fields added
        // next replace whatever the creator produced under those keys.
        BulkItemCreator<? extends Object, GroupDBModel> creator =
                model.getIdOnServer() == null ? GroupBulkLocal.BULK_CREATOR : GroupBulkRemote.BULK_CREATOR;
        JsonObject item = gson.toJsonTree(creator.createItem(model)).getAsJsonObject();
        item.add("ssh_config", reference("sshconfig_set", model.getSshConfigId()));
        item.add("telnet_config", reference("telnetconfig_set", model.getTelnetConfigId()));
        item.add("parent_group", reference("group_set", model.getParentGroupId()));
        return item;
    }

    private void readGroup(JsonObject item, GroupDBModel model) {
        model.setTitle(text(item, "label"));
        model.setSshConfigId(localId("sshconfig_set", item, "ssh_config"));
        model.setTelnetConfigId(localId("telnetconfig_set", item, "telnet_config"));
        model.setParentGroupId(localId("group_set", item, "parent_group"));
    }

    private JsonObject writeHost(HostDBModel model) {
        JsonObject item = new JsonObject();
        item.addProperty("label", model.getTitle());
        item.addProperty("address", model.getAddress());
        item.addProperty("os_name", model.getOsName());
        item.addProperty("interaction_date", model.getInteractionDate());
        // Only TRUE is sent as "legacy"; null and false both become "default", so after a round
        // trip a null comes back as false.
        item.addProperty("backspace", Boolean.TRUE.equals(model.getBackspaceType()) ? "legacy" : "default");
        item.add("group", reference("group_set", model.getGroupId()));
        item.add("ssh_config", reference("sshconfig_set", model.getSshConfigId()));
        item.add("telnet_config", reference("telnetconfig_set", model.getTelnetConfigId()));
        return item;
    }

    private void readHost(JsonObject item, HostDBModel model) {
        model.setTitle(text(item, "label"));
        model.setAddress(text(item, "address"));
        model.setOsName(text(item, "os_name"));
        model.setInteractionDate(text(item, "interaction_date"));
        model.setBackspaceType("legacy".equals(text(item, "backspace")));
        model.setGroupId(localId("group_set", item, "group"));
        model.setSshConfigId(localId("sshconfig_set", item, "ssh_config"));
        model.setTelnetConfigId(localId("telnetconfig_set", item, "telnet_config"));
    }

    private JsonObject writeSshConfig(SshRemoteConfigDBModel model) {
        JsonObject item = new JsonObject();
        // Scheme names are lowercased on the way out and read back unchanged.
        item.addProperty("color_scheme", VariablesConverter.deconvertToAPIColorScheme(model.getColorScheme()));
        item.addProperty("charset", model.getCharset());
        item.addProperty("port", model.getPort());
        item.addProperty("font_size", model.getFontSize());
        item.addProperty("use_mosh", model.getUseMosh());
        item.addProperty("mosh_server_command", model.getMoshServerCommand());
        item.addProperty("agent_forwarding", model.getUseAgentForwarding());
        item.addProperty("env_variables", model.getEnvironmentVariables());
        item.add("identity", reference("identity_set", model.getIdentityId()));
        item.add("proxycommand", reference("proxycommand_set", model.getProxyId()));
        item.add("startup_snippet", reference("snippet_set", model.getStartupSnippetId()));
        return item;
    }

    private void readSshConfig(JsonObject item, SshRemoteConfigDBModel model) {
        model.setColorScheme(text(item, "color_scheme"));
        model.setCharset(text(item, "charset"));
        model.setPort(integer(item, "port"));
        model.setFontSize(integer(item, "font_size"));
        model.setUseMosh(bool(item, "use_mosh"));
        model.setMoshServerCommand(text(item, "mosh_server_command"));
        model.setUseAgentForwarding(bool(item, "agent_forwarding"));
        model.setEnvironmentVariables(text(item, "env_variables"));
        model.setIdentityId(localId("identity_set", item, "identity"));
        model.setProxyId(localId("proxycommand_set", item, "proxycommand"));
        model.setStartupSnippetId(localId("snippet_set", item, "startup_snippet"));
    }

    private JsonObject writeTelnetConfig(TelnetRemoteConfigDBModel model) {
        // The creator supplies the plain fields; only the identity reference is added here.
        JsonObject item = gson.toJsonTree(TelnetConfigBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject();
        item.add("identity", reference("identity_set", model.getIdentityId()));
        return item;
    }

    private void readTelnetConfig(JsonObject item, TelnetRemoteConfigDBModel model) {
        model.setColorScheme(text(item, "color_scheme"));
        model.setCharset(text(item, "charset"));
        model.setPort(integer(item, "port"));
        model.setFontSize(integer(item, "font_size"));
        model.setIsCursorBlink(bool(item, "cursor_blink"));
        model.setIdentityId(localId("identity_set", item, "identity"));
    }

    private JsonObject writeIdentity(IdentityDBModel model) {
        JsonObject item = new JsonObject();
        item.addProperty("label", model.getTitle());
        item.addProperty("username", model.getUsername());
        item.addProperty("password", model.getPassword());
        item.addProperty("is_visible", model.isVisible());
        item.add("ssh_key", reference("sshkeycrypt_set", model.getSshKeyId()));
        return item;
    }

    private void readIdentity(JsonObject item, IdentityDBModel model) {
        model.setTitle(text(item, "label"));
        model.setUsername(text(item, "username"));
        model.setPassword(text(item, "password"));
        // A missing or null is_visible is read as false.
        model.setVisible(Boolean.TRUE.equals(bool(item, "is_visible")));
        model.setSshKeyId(localId("sshkeycrypt_set", item, "ssh_key"));
    }

    private JsonObject writeSshKey(SshKeyDBModel model) {
        JsonObject item = new JsonObject();
        item.addProperty("label", model.getLabel());
        item.addProperty("passphrase", model.getPassphrase());
        item.addProperty("private_key", model.getPrivateKey());
        item.addProperty("public_key", model.getPublicKey());
        return item;
    }

    private void readSshKey(JsonObject item, SshKeyDBModel model) {
        model.setLabel(text(item, "label"));
        model.setPassphrase(text(item, "passphrase"));
        model.setPrivateKey(text(item, "private_key"));
        model.setPublicKey(text(item, "public_key"));
    }

    private JsonObject writeProxy(ProxyDBModel model) {
        // The creator is used only when a type is set; otherwise the item starts empty.
        JsonObject item = model.getType() != null
                ? gson.toJsonTree(ProxyBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject() : new JsonObject();
        // The type goes out in lower case and is read back in upper case, e.g. "HTTP" is sent as
        // "http".
        item.addProperty("type", model.getType() != null ? model.getType().toLowerCase(java.util.Locale.ENGLISH) : null);
        item.addProperty("hostname", model.getHost());
        item.addProperty("port", model.getPort());
        item.add("identity", reference("identity_set", model.getIdentityId()));
        return item;
    }

    private void readProxy(JsonObject item, ProxyDBModel model) {
        String type = text(item, "type");
        model.setType(type != null ? type.toUpperCase(java.util.Locale.ENGLISH) : null);
        model.setHost(text(item, "hostname"));
        Integer port = integer(item, "port");
        // A missing port is stored as 0.
        model.setPort(port != null ? port : 0);
        model.setIdentityId(localId("identity_set", item, "identity"));
    }

    private JsonObject writeSnippet(SnippetDBModel model) {
        // Everything comes from the creator; snippets carry no references.
        return gson.toJsonTree(SnippetBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject();
    }

    private void readSnippet(JsonObject item, SnippetDBModel model) {
        model.setTitle(text(item, "label"));
        model.setExpression(text(item, "script"));
        model.setCloseAfterRunDefault(bool(item, "auto_close"));
    }

    private JsonObject writeTag(TagDBModel model) {
        JsonObject item = new JsonObject();
        item.addProperty("label", model.getTitle());
        return item;
    }

    private void readTag(JsonObject item, TagDBModel model) {
        model.setTitle(text(item, "label"));
    }

    private JsonObject writeTagHost(TagHostDBModel model) {
        // As with groups, rows unknown to the server use the local creator and known rows use the
        // remote one.
        BulkItemCreator<? extends Object, TagHostDBModel> creator =
                model.getIdOnServer() == null ? TagHostBulkLocal.BULK_CREATOR : TagHostBulkRemote.BULK_CREATOR;
        JsonObject item = gson.toJsonTree(creator.createItem(model)).getAsJsonObject();
        item.add("tag", reference("tag_set", model.getTagId()));
        item.add("host", reference("host_set", model.getHostId()));
        return item;
    }

    private void readTagHost(JsonObject item, TagHostDBModel model) {
        model.setTagId(localId("tag_set", item, "tag"));
        model.setHostId(localId("host_set", item, "host"));
    }

    private JsonObject writeSnippetHost(SnippetHostDBModel model) {
        JsonObject item = new JsonObject();
        item.add("snippet", reference("snippet_set", model.getSnippetId()));
        item.add("host", reference("host_set", model.getHostId()));
        return item;
    }

    private void readSnippetHost(JsonObject item, SnippetHostDBModel model) {
        model.setSnippetId(localId("snippet_set", item, "snippet"));
        model.setHostId(localId("host_set", item, "host"));
    }

    private JsonObject writeRule(RuleDBModel model) {
        JsonObject item = gson.toJsonTree(RuleBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject();
        // These fields replace anything the creator put under the same keys.
        item.addProperty("pf_type", model.getType());
        item.addProperty("bound_address", model.getBoundAddress());
        item.addProperty("local_port", model.getLocalPort());
        item.addProperty("remote_port", model.getRemotePort());
        item.addProperty("hostname", model.getHost());
        item.addProperty("label", model.getLabel());
        item.add("host", reference("host_set", model.getHostId()));
        return item;
    }

    private void readRule(JsonObject item, RuleDBModel model) {
        model.setType(text(item, "pf_type"));
        model.setBoundAddress(text(item, "bound_address"));
        model.setLocalPort(integer(item, "local_port"));
        model.setRemotePort(integer(item, "remote_port"));
        model.setHost(text(item, "hostname"));
        model.setLabel(text(item, "label"));
        model.setHostId(localId("host_set", item, "host"));
    }

    private JsonObject writePortKnocking(PortKnockingDBModel model) {
        JsonObject item = gson.toJsonTree(PortKnockingBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject();
        item.add("host", reference("host_set", model.getHostId()));
        return item;
    }

    private void readPortKnocking(JsonObject item, PortKnockingDBModel model) {
        model.setTitle(text(item, "label"));
        model.setExpression(text(item, "knocking"));
        model.setHostId(localId("host_set", item, "host"));
    }

    private JsonObject writeKnownHost(KnownHostsDBModel model) {
        // Known hosts are written whole by KnownHostBulk, with no references.
        return gson.toJsonTree(new KnownHostBulk(model)).getAsJsonObject();
    }

    private void readKnownHost(JsonObject item, KnownHostsDBModel model) {
        model.setHostname(text(item, "hostnames"));
        model.setPublicKey(text(item, "key"));
        model.setMarker(text(item, "marker"));
        model.setComment(text(item, "comment"));
    }

    private JsonObject writeChainHost(ChainHostsDBModel model) {
        // Chains known to the server use the remote creator; the others use the local one.
        JsonObject item = model.getIdOnServer() != null
                ? gson.toJsonTree(ChainHostRemoteCreator.INSTANCE.createItem(model)).getAsJsonObject()
                : gson.toJsonTree(ChainHostBulkLocal.BULK_CREATOR.createItem(model)).getAsJsonObject();
        item.add("ssh_config", reference("sshconfig_set", model.getSshConfigId()));
        JsonArray hosts = new JsonArray();
        // Hosts keep their order in the chain; a host with no server id is sent as its
        // "host_set/id" path.
        for (Long hostId : HostIdListUtils.toIdList(model.getChainigHosts())) {
            hosts.add(reference("host_set", hostId));
        }
        item.add("hosts_chain", hosts);
        return item;
    }

    private void readChainHost(JsonObject item, ChainHostsDBModel model) {
        model.setSshConfigId(localId("sshconfig_set", item, "ssh_config"));
        List<Long> hostIds = new ArrayList<>();
        JsonArray hosts = item.has("hosts_chain") && item.get("hosts_chain").isJsonArray()
                ? item.getAsJsonArray("hosts_chain") : new JsonArray();
        for (JsonElement host : hosts) {
            JsonObject wrapper = new JsonObject();
            // Each bare element is wrapped so localId() can read it as the "host" field. A host
            // with no local row is dropped, which makes the stored chain shorter; for example, [4,
            // 8] with only 4 known gives one entry.
            wrapper.add("host", host);
            Long localId = localId("host_set", wrapper, "host");
            if (localId != null) {
                hostIds.add(localId);
            }
        }
        model.setChainigHosts(HostIdListUtils.toText(hostIds));
    }
}
