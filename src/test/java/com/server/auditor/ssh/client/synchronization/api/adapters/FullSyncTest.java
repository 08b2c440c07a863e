/*
 * Exercises the whole sync path against the server from SyncServerRule, with USER signed in on
 * this device before each test. Items are saved through the same helpers and HostManager the
 * editors use, sync uploads them, and the server's stored sets are checked. freshDevice with the
 * current API key then starts an empty install still signed in to the account, and its next sync
 * must rebuild the rows. The last test has the server delete a host behind the device's back and
 * follows the refused update through getMergeIssues to the dialog's resolution.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static syncserver.SyncServerRule.syncEnd;
import static testsupport.Hosts.saveGroup;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.utils.groups.HostManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import syncserver.SyncServerRule;
import testsupport.Hosts;

/**
 * Full sync through App.triggerSync(): a signed-in user's new group and host (saved as the editors save them)
 * reach the server, and come back into the database of a fresh install signed in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class FullSyncTest {

    private static final String USER = "sync@example.com";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * Runs before every test, so each one starts signed in as USER.
     */
    @Before
    public void signIn() throws Exception {
        rule.signInHere(USER, "70617373");
    }

    /**
     * Saves a host on SSH port 2222 with identity root/secret, the given group and one tag prod
     * through HostManager.addHost, and returns the local id addHost gives back; the identity and
     * tag travel with it, which the server's identity_set and the downloaded host-tag link check.
     */
    private long saveHost(GroupDBModel group) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(2222);
        ssh.setIdentity(new Identity(null, "root", "secret", null, false));
        // Built with the app's own SyncServiceHelper, as the editors build it.
        HostManager manager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());
        return manager.addHost(new Host("web.example.com", "web", ssh, null, null, group, false), new ChainingHost(),
                new ArrayList<>(Arrays.asList(new TagDBModel("prod"))));
    }

    @Test
    public void newHostAndGroupReachTheServerAndComeBackOnAFreshInstall() {
        GroupDBModel group = saveGroup("Servers");
        saveHost(group);

        sync();
        List<JsonObject> groups = rule.server().getItems(USER, "group_set");
        List<JsonObject> hosts = rule.server().getItems(USER, "host_set");
        assertEquals(1, groups.size());
        assertEquals("Servers", groups.get(0).get("label").getAsString());
        assertEquals(1, hosts.size());
        assertEquals("web.example.com", hosts.get(0).get("address").getAsString());
        // On the server the host's group field holds the uploaded group's server id, not a local
        // id.
        assertEquals(groups.get(0).get("id").getAsLong(), hosts.get(0).get("group").getAsLong());
        assertEquals("root", rule.server().getItems(USER, "identity_set").get(0).get("username").getAsString());
        // everything sent is now in step with the server
        assertEquals(0, App.getDatabase().getHostAdapter().getItemList(
                DbAdapterAbstract.STATUS + " != " + DbAdapterAbstract.STATUS_SYNCED).size());

        // An empty database still holding the account's API key, so this sync has to bring every
        // row back from the server.
        freshDevice(AppPreferences2.getInstance().getApiKey());
        sync();

        List<HostDBModel> downloaded = App.getDatabase().getHostAdapter().getItemListWhichNotDeleted();
        assertEquals(1, downloaded.size());
        Host host = App.getInstance().getHostDBAdapter().getApplicationModel(downloaded.get(0).getIdInDatabase());
        assertEquals("web.example.com", host.getHost());
        assertEquals("Servers", host.getGroup().getTitle());
        assertEquals(Integer.valueOf(2222), host.getSshProperties().getPort());
        assertEquals("root", host.getSshProperties().getUser());
        // The prod tag comes back as one host-tag link.
        assertEquals(1, App.getDatabase().getTagHostAdapter().getItemListWhichNotDeleted().size());
    }

    @Test
    public void telnetSettingsReachTheServerInTheirSentFormAndComeBackOnAFreshInstall() {
        TelnetProperties telnet = new TelnetProperties();
        telnet.setPort(2323);
        telnet.setColorScheme("Monokai");
        telnet.setIdentity(new Identity(null, "admin", "secret", null, false));
        // A host with only telnet settings, no SSH settings and no group.
        Hosts.saveHost(new Host("tty.example.com", "tty", null, telnet, null, null, false));

        sync();
        List<JsonObject> configs = rule.server().getItems(USER, "telnetconfig_set");
        assertEquals(1, configs.size());
        // Saved as Monokai but stored as monokai: the scheme is sent in lower case, and that form
        // is what comes back on download.
        assertEquals("monokai", configs.get(0).get("color_scheme").getAsString());
        assertEquals(2323, configs.get(0).get("port").getAsInt());
        // The telnet config refers to the uploaded identity by its server id.
        assertEquals(rule.server().getItems(USER, "identity_set").get(0).get("id").getAsLong(),
                configs.get(0).get("identity").getAsLong());

        freshDevice(AppPreferences2.getInstance().getApiKey());
        sync();

        HostDBModel downloaded = App.getDatabase().getHostAdapter().getItemListWhichNotDeleted().get(0);
        TelnetProperties back = App.getInstance().getHostDBAdapter()
                .getApplicationModel(downloaded.getIdInDatabase()).getTelnetProperties();
        assertEquals("monokai", back.getColorScheme());
        assertEquals(Integer.valueOf(2323), back.getPort());
        assertEquals("admin", back.getUser());
    }

    @Test
    public void aHostDeletedOnAnotherDeviceGoesAndAChangeToItIsAConflict() {
        GroupDBModel group = saveGroup("Servers");
        // hostId is the local id; after this sync the row also carries the server id used for the
        // delete below.
        long hostId = saveHost(group);
        sync();
        HostDBModel host = App.getDatabase().getHostAdapter().getItemByLocalId(hostId);

        // another device deletes the group: this one removes it on its next sync
        JsonObject delete = new JsonObject();
        // Builds {"delete_set":[{"type":"host_set","id":<server id>}]} and posts it with the same
        // API key, as another device would.
        com.google.gson.JsonArray deleted = new com.google.gson.JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("type", "host_set");
        item.addProperty("id", host.getIdOnServer());
        deleted.add(item);
        delete.add("delete_set", deleted);
        try {
            assertEquals(200, com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
                    .getAuthSyncRestInterface(AppPreferences2.getInstance().getApiKey()).postBulk(delete).execute().code());
        } catch (java.io.IOException e) {
            // An IOException becomes an AssertionError, so the test fails without declaring the
            // checked exception.
            throw new AssertionError(e);
        }

        // changed here before that sync: the server refuses it, the conflict goes to the merge dialog
        host.setTitle("renamed");
        // STATUS_UPDATED marks the row as changed here, so the next sync uploads a change to a
        // host the server no longer has.
        host.setStatus(DbAdapterAbstract.STATUS_UPDATED);
        App.getDatabase().getHostAdapter().putItem(host);
        App.getInstance().triggerSync();
        // syncEnd reports how the triggered sync finished; it is failed because the server refused
        // the change.
        assertEquals("failed", syncEnd());
        List<BulkBadRequest> issues = App.getInstance().getMergeIssues().getValue();
        assertNotNull(issues);
        assertEquals("host_set", issues.get(0).getObjectType());
        // The merge issue carries the object type and the local id, which is how the dialog finds
        // the row.
        assertEquals(Long.valueOf(hostId), issues.get(0).getLocalId());

        // resolved as the dialog does (the local row goes), the next sync goes through
        App.getDatabase().getHostAdapter().removeItemByLocalId(hostId);
        sync();
        assertTrue(App.getDatabase().getHostAdapter().getItemListWhichNotDeleted().isEmpty());
    }
}
