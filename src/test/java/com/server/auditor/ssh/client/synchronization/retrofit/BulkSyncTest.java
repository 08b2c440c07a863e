/*
 * Talks to the server's bulk endpoint directly through Retrofit, without the app's database. Items
 * are built as JSON with a local_id and refer to each other as set/local_id strings; the upload
 * reply gives server ids, and a later download returns the references as objects holding those
 * ids. Each signIn call returns a new authenticated interface for the same account, so the
 * download half acts as another device. The other tests cover an SSH config whose fields are run
 * through a FieldCipher before upload, and the 400 conflict report for an item the server does not
 * have.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.keystore.callbacks.FieldCipher;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulkNew;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;

import org.junit.Rule;
import org.junit.Test;

import retrofit2.Response;
import syncserver.SyncServerRule;

/**
 * A bulk upload of new items with in-request references reaches the server, comes back on a second sign-in in
 * full form, and an item the server no longer has is reported as a BulkBadRequest.
 */
public class BulkSyncTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();
    private final Gson gson = new Gson();

    /**
     * Signs in again on each call, giving a separate session of the same account each time.
     */
    private SyncRestInterface signIn() throws Exception {
        return RetrofitHelper.getAuthSyncRestInterface(rule.signIn("user@example.com", "70617373"));
    }

    /**
     * Wraps the given objects in a JsonArray in order; with none it returns an empty array.
     */
    private static JsonArray array(JsonObject... items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    @Test
    public void newItemsReachTheServerAndComeBackOnAnotherDevice() throws Exception {
        // One timestamp string shared by every updated_at field.
        String now = "2026-12-16T11:00:00";
        JsonObject identity = new JsonObject();
        identity.addProperty("local_id", 3);
        identity.addProperty("username", "root");
        identity.addProperty("updated_at", now);
        // The config refers to the identity as identity_set/3, which matches the identity's
        // local_id set above.
        JsonObject sshConfig = gson.toJsonTree(new SshConfigBulkNew("identity_set/3", null, null, now,
                true, false, false, "monokai", "UTF-8", 22, 12, false, false, "", "", false)).getAsJsonObject();
        sshConfig.addProperty("local_id", 1);
        JsonObject group = new JsonObject();
        group.addProperty("local_id", 5);
        group.addProperty("label", "production");
        // The group names the config as sshconfig_set/1 and the host names the group as
        // group_set/5; host_set is added to the body before the items it refers to, so the upload
        // is expected to resolve references whatever their order.
        group.addProperty("ssh_config", "sshconfig_set/1");
        group.addProperty("updated_at", now);
        JsonObject host = new JsonObject();
        host.addProperty("local_id", 9);
        host.addProperty("label", "web");
        host.addProperty("address", "web.example.com");
        host.addProperty("group", "group_set/5");
        host.addProperty("backspace", "default");
        host.addProperty("updated_at", now);
        JsonObject body = new JsonObject();
        body.add("host_set", array(host));
        body.add("identity_set", array(identity));
        body.add("sshconfig_set", array(sshConfig));
        body.add("group_set", array(group));

        Response<JsonObject> upload = signIn().postBulk(body).execute();

        assertEquals(200, upload.code());
        // These server ids are what the download must show in place of the local references.
        long groupId = upload.body().getAsJsonArray("group_set").get(0).getAsJsonObject().get("id").getAsLong();
        long configId = upload.body().getAsJsonArray("sshconfig_set").get(0).getAsJsonObject().get("id").getAsLong();
        // The reply repeats local_id 5 next to the new id, which lets a client match its row to
        // the server id.
        assertEquals(5, upload.body().getAsJsonArray("group_set").get(0).getAsJsonObject().get("local_id").getAsLong());
        assertEquals("production", rule.server().getItems("user@example.com", "group_set").get(0).get("label").getAsString());

        // a fresh install signed in to the same account downloads everything
        JsonObject download = signIn().getBulk(null).execute().body();
        GroupFullData downloadedGroup = gson.fromJson(download.getAsJsonArray("group_set").get(0), GroupFullData.class);
        assertEquals(groupId, downloadedGroup.getId());
        assertEquals("production", downloadedGroup.getLabel());
        // The group's sshconfig_set/1 reference comes back as an object whose id is configId.
        assertEquals(configId, downloadedGroup.getSshConfigId().getId());
        HostFullData downloadedHost = gson.fromJson(download.getAsJsonArray("host_set").get(0), HostFullData.class);
        assertEquals("web.example.com", downloadedHost.getAddress());
        assertEquals(groupId, downloadedHost.getGroup().getId());
        SshConfigFullData downloadedConfig =
                gson.fromJson(download.getAsJsonArray("sshconfig_set").get(0), SshConfigFullData.class);
        assertEquals("monokai", downloadedConfig.getColorScheme());
        assertEquals(download.getAsJsonArray("identity_set").get(0).getAsJsonObject().get("id").getAsLong(),
                downloadedConfig.getIdentityId().getId());

        // nothing newer than the last download
        String since = download.get("now").getAsString();
        assertEquals(0, signIn().getBulk(since).execute().body().getAsJsonArray("group_set").size());
    }

    @Test
    public void anEncryptedConfigUploadsItsMoshCommandEncrypted() throws Exception {
        SshConfigBulkNew config = new SshConfigBulkNew(null, null, null, "2026-12-16T11:00:00",
                false, false, false, "monokai", "UTF-8", 22, 12, true, false, "mosh-server new", "TERM=xterm", false);
        // The cipher prefixes sealed: so the stored values show which fields encrypt passed
        // through it.
        config.encrypt(new FieldCipher() {
            @Override
            public String encrypt(String value) {
                return "sealed:" + value;
            }

            @Override
            public String decrypt(String value) {
                return value.substring("sealed:".length());
            }
        });
        // Serialized after encrypt, so the JSON carries whatever encrypt left in the fields.
        JsonObject sshConfig = gson.toJsonTree(config).getAsJsonObject();
        sshConfig.addProperty("local_id", 1);
        JsonObject body = new JsonObject();
        body.add("sshconfig_set", array(sshConfig));

        assertEquals(200, signIn().postBulk(body).execute().code());
        JsonObject stored = rule.server().getItems("user@example.com", "sshconfig_set").get(0);
        // Both the server command and the environment variables were passed through the cipher
        // once.
        assertEquals("sealed:mosh-server new", stored.get("mosh_server_command").getAsString());
        assertEquals("sealed:TERM=xterm", stored.get("env_variables").getAsString());
    }

    @Test
    public void anItemDeletedOnTheServerIsAConflict() throws Exception {
        JsonObject group = new JsonObject();
        // A server id no item on the server has, sent as an update with local_id 7.
        group.addProperty("id", 9999);
        group.addProperty("local_id", 7);
        group.addProperty("label", "gone");
        JsonObject body = new JsonObject();
        body.add("group_set", array(group));

        Response<JsonObject> upload = signIn().postBulk(body).execute();

        assertEquals(400, upload.code());
        // The error body has the form {"errors":[...]}; its first entry maps to BulkBadRequest
        // with type, local id and remote id.
        JsonObject errors = gson.fromJson(upload.errorBody().string(), JsonObject.class);
        BulkBadRequest conflict = gson.fromJson(errors.getAsJsonArray("errors").get(0), BulkBadRequest.class);
        assertEquals("group_set", conflict.getObjectType());
        assertEquals(Long.valueOf(7), conflict.getLocalId());
        assertEquals(Long.valueOf(9999), conflict.getRemoteId());
        // The refused item is not created on the server.
        assertTrue(rule.server().getItems("user@example.com", "group_set").isEmpty());
    }
}
