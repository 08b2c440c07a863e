/*
 * Checks the downgrade screen against a sync server rule that holds accounts, teams and items.
 * open decodes a Base64 field and decrypts it with the team member key or the personal key,
 * returning null when decryption gives null. The first two tests make the account a team owner,
 * store a shared group, run the screen to its finish and inspect the server's group_set row. The
 * third signs in an account with no team and closes the oops screen.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.saveGroup;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import syncserver.SyncServerRule;

/**
 * A team owner on a trial downgrades to personal (DowngradeToPersonalActivity): the group shared with the team
 * comes back from the server, is taken over to the personal key and sent back unshared; the team is gone and
 * the screen closes with OK. A downgrade the server refuses shows the oops screen, whose close cancels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class DowngradeToPersonalTest {

    private static final String OWNER = "owner@example.com";
    private static final String PASSWORD = "correct horse";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    /**
     * Decodes one encrypted server field to text with the key selected by team.
     */
    private static String open(String cipher, boolean team) {
        byte[] bytes = EncryptionHelper.Base64Codec.decodeBase64(cipher);
        byte[] plain = team ? new EncryptionHelper().decryptMember(bytes) : new EncryptionHelper().decryptPersonal(bytes);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    @Test
    public void sharedGroupBecomesTheOwnersOwnAndTheTeamGoes() throws Exception {
        // The server stores the hash of the password, while signInWithKeys is given the plain
        // password.
        rule.server().addAccount(OWNER, HexUtils.hash(PASSWORD));
        rule.server().createTeam(OWNER, "Ops");
        // sign-in sets up the personal key and, for the team's owner, the team key
        rule.signInWithKeys(OWNER, PASSWORD);

        // Marked shared, so sync sends its label under the team key; the open with team true below
        // shows this.
        GroupDBModel group = new GroupDBModel("Production", null, null, null);
        group.setShared(true);
        saveGroup(group);
        sync();
        JsonObject shared = rule.server().getItems(OWNER, "group_set").get(0);
        assertEquals("Production", open(shared.get("label").getAsString(), true));

        // setup alone starts the downgrade; the screen needs no input before it finishes.
        Activity activity = Robolectric.buildActivity(DowngradeToPersonalActivity.class).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject own = rule.server().getItems(OWNER, "group_set").get(0);
        // The same server id shows the row was updated in place rather than recreated.
        assertEquals(shared.get("id").getAsLong(), own.get("id").getAsLong());
        assertFalse(own.get("is_shared").getAsBoolean());
        // The label now opens with the personal key.
        assertEquals("Production", open(own.get("label").getAsString(), false));
        assertNull(rule.server().getAccount(OWNER).teamName());
        // The team-owner preference is removed outright, not just set to false.
        assertFalse(AppPreferences2.getInstance().getPreferences().contains("key_is_team_owner"));
    }

    @Test
    public void sharedLabelThatDoesNotOpenIsSentBackAsItIs() throws Exception {
        rule.server().addAccount(OWNER, HexUtils.hash(PASSWORD));
        rule.server().createTeam(OWNER, "Ops");
        // The returned ApiKey is kept so the test can post to the bulk endpoint directly, without
        // the app encrypting the label.
        ApiKey key = rule.signInWithKeys(OWNER, PASSWORD);
        // a shared group whose label is on the server in plain text, not under the team key
        JsonObject group = new JsonObject();
        group.addProperty("local_id", 1);
        group.addProperty("label", "Staging");
        group.addProperty("is_shared", true);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject body = new JsonObject();
        body.add("group_set", groups);
        // The server accepts the plain-text shared group with status 200.
        assertEquals(200, RetrofitHelper.getAuthSyncRestInterface(key).postBulk(body).execute().code());

        Activity activity = Robolectric.buildActivity(DowngradeToPersonalActivity.class).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject own = rule.server().getItems(OWNER, "group_set").get(0);
        assertFalse(own.get("is_shared").getAsBoolean());
        // A label that does not decrypt reaches the server again unchanged, still unshared.
        assertEquals("Staging", own.get("label").getAsString());
    }

    @Test
    public void refusedDowngradeShowsTheOopsScreenWhoseCloseCancels() throws Exception {
        // an account with no team: the server refuses to leave it
        rule.server().addAccount(OWNER, HexUtils.hash(PASSWORD));
        // Here the sign-in is given the hashed password.
        rule.signInHere(OWNER, HexUtils.hash(PASSWORD));

        DowngradeToPersonalActivity activity = Robolectric.buildActivity(DowngradeToPersonalActivity.class)
                .setup().get();
        // The oops screen's close button is polled for, since it appears only after the refusal
        // comes back.
        waitFor(() -> activity.findViewById(com.server.auditor.ssh.client.R.id.close_button) != null);
        activity.findViewById(com.server.auditor.ssh.client.R.id.close_button).performClick();

        assertTrue(activity.isFinishing());
        // Closing the oops screen cancels rather than reporting OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
