/*
 * Checks that synced fields are encrypted on the way up and decrypted on the way down. After
 * signInWithKeys sets up the account's keys, a group, a host and its identity are saved and
 * synced, then the server's stored copies are inspected. Each checked field must hide its plain
 * text and must decode from Base64 to bytes whose first byte is 4. The second half wipes the rows
 * and the secure storage, signs in again with the same password, syncs, and expects the plain
 * values back in the rebuilt host.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import syncserver.SyncServerRule;

/**
 * With the account's keys set up as sign-in sets them up (EncryptionHelper.generateEncryption), the labels,
 * addresses and user names that a sync sends are stored on the server as ciphertext, and come back plain on a
 * fresh install that signs in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class EncryptedSyncTest {

    /**
     * Both sign-ins use this pair, so the fresh install holds the same account's keys before it
     * downloads.
     */
    private static final String USER = "crypt@example.com";
    private static final String PASSWORD = "correct horse";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Test
    public void syncedFieldsAreCiphertextOnTheServerAndComeBackPlain() throws Exception {
        rule.signInWithKeys(USER, PASSWORD);
        GroupDBModel group = saveGroup("Servers");
        SshProperties ssh = new SshProperties();
        ssh.setPort(2222);
        // User root and password secret travel in identity_set as two separate encrypted fields.
        ssh.setIdentity(new Identity(null, "root", "secret", null, false));
        saveHost(new Host("web.example.com", "web", ssh, null, null, group, false));
        sync();

        JsonObject storedGroup = rule.server().getItems(USER, "group_set").get(0);
        JsonObject storedHost = rule.server().getItems(USER, "host_set").get(0);
        JsonObject storedIdentity = rule.server().getItems(USER, "identity_set").get(0);
        // Four fields are checked: the group label, the host address, and the identity's username
        // and password.
        for (String value : new String[]{storedGroup.get("label").getAsString(),
                storedHost.get("address").getAsString(), storedIdentity.get("username").getAsString(),
                storedIdentity.get("password").getAsString()}) {
            // No stored value may contain any of the plain strings; the value itself is the
            // failure message, so a leak shows what was sent.
            assertFalse(value, value.contains("Servers") || value.contains("example") || value.contains("root")
                    || value.contains("secret"));
            // the ciphertext's version byte
            assertEquals(4, EncryptionHelper.Base64Codec.decodeBase64(value)[0]);
        }
        // The identity's two fields must not be stored as the same string.
        assertNotEquals(storedIdentity.get("username").getAsString(), storedIdentity.get("password").getAsString());

        // a new device: no rows, no keys; it signs in to the same account and syncs
        freshDevice(null);
        // Clearing the secure storage's preferences drops whatever keys were kept there, so the
        // sign-in below has to set them up again before this sync can read the ciphertext.
        AppPreferences2.getInstance().getSecureStorage().getPreferences().edit().clear().commit();
        rule.signInWithKeys(USER, PASSWORD);
        sync();

        // Exactly one host must come back; getApplicationModel turns its row into a Host with
        // group and SSH settings, whose values are compared with the ones saved.
        List<HostDBModel> hosts = App.getDatabase().getHostAdapter().getItemListWhichNotDeleted();
        assertEquals(1, hosts.size());
        Host host = App.getInstance().getHostDBAdapter().getApplicationModel(hosts.get(0).getIdInDatabase());
        assertEquals("web.example.com", host.getHost());
        assertEquals("Servers", host.getGroup().getTitle());
        assertEquals("root", host.getSshProperties().getUser());
        assertEquals("secret", host.getSshProperties().getPassword());
    }
}
