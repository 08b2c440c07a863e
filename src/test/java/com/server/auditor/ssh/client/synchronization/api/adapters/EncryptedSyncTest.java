package com.server.auditor.ssh.client.synchronization.api.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import syncserver.SyncServerRule;

/**
 * With the account's keys set up as sign-in sets them up (EncryptionHelper.generateEncryption), the labels,
 * addresses and user names that a sync sends are stored on the server as ciphertext, and come back plain on a
 * fresh install that signs in to the same account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class EncryptedSyncTest {

    private static final String USER = "crypt@example.com";
    private static final String PASSWORD = "correct horse";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in and sets up the keys as the login screen does. */
    private void signIn() throws Exception {
        ApiKey key = rule.signIn(USER, HexUtils.toHex(PASSWORD));
        AtomicReference<String> result = new AtomicReference<>();
        new EncryptionHelper().generateEncryption(key, PASSWORD, () -> result.set("stored"), result::set);
        waitFor(() -> result.get() != null);
        assertEquals("stored", result.get());
        AppPreferences2.getInstance().setApiKey(key);
    }

    private static void sync() {
        App.getInstance().triggerSync();
        waitFor(() -> App.getInstance().getSyncStatus().getValue() != null
                && !"processing".equals(App.getInstance().getSyncStatus().getValue()));
        assertEquals("success", App.getInstance().getSyncStatus().getValue());
    }

    @Test
    public void syncedFieldsAreCiphertextOnTheServerAndComeBackPlain() throws Exception {
        rule.server().addAccount(USER, HexUtils.toHex(PASSWORD));
        signIn();
        GroupDBModel group = new GroupDBModel("Servers", null, null, null);
        new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper()).onGroupAdded(group);
        SshProperties ssh = new SshProperties();
        ssh.setPort(2222);
        ssh.setIdentity(new Identity(null, "root", "secret", null, false));
        App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper()).addHost(
                new Host("web.example.com", "web", ssh, null, null, group, false), new ChainingHost(), new ArrayList<>());
        sync();

        JsonObject storedGroup = rule.server().getItems(USER, "group_set").get(0);
        JsonObject storedHost = rule.server().getItems(USER, "host_set").get(0);
        JsonObject storedIdentity = rule.server().getItems(USER, "identity_set").get(0);
        for (String value : new String[]{storedGroup.get("label").getAsString(),
                storedHost.get("address").getAsString(), storedIdentity.get("username").getAsString(),
                storedIdentity.get("password").getAsString()}) {
            assertFalse(value, value.contains("Servers") || value.contains("example") || value.contains("root")
                    || value.contains("secret"));
            // the ciphertext's version byte
            assertEquals(4, EncryptionHelper.Base64Codec.decodeBase64(value)[0]);
        }
        assertNotEquals(storedIdentity.get("username").getAsString(), storedIdentity.get("password").getAsString());

        // a new device: no rows, no keys; it signs in to the same account and syncs
        App.getDatabase().getHostAdapter().remove(null);
        App.getDatabase().getGroupAdapter().remove(null);
        App.getDatabase().getSshConfigAdapter().remove(null);
        App.getDatabase().getIdentityAdapter().remove(null);
        AppPreferences2.getInstance().getPreferences().edit().remove(SyncServiceHelper.LAST_SYNC_NOW).commit();
        AppPreferences2.getInstance().setApiKey(null);
        AppPreferences2.getInstance().getSecureStorage().getPreferences().edit().clear().commit();
        signIn();
        sync();

        List<HostDBModel> hosts = App.getDatabase().getHostAdapter().getItemListWhichNotDeleted();
        assertEquals(1, hosts.size());
        Host host = App.getInstance().getHostDBAdapter().getApplicationModel(hosts.get(0).getIdInDatabase());
        assertEquals("web.example.com", host.getHost());
        assertEquals("Servers", host.getGroup().getTitle());
        assertEquals("root", host.getSshProperties().getUser());
        assertEquals("secret", host.getSshProperties().getPassword());
    }
}
