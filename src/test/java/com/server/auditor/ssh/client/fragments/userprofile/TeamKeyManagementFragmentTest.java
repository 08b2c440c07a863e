/*
 * Checks the account screen's key views against the test sync server. One test covers the own
 * public key with its SHA-256 fingerprint. Others cover the team key list, its reload on pause and
 * resume, and leaving the list while a reload is running. The last test plays two devices in one
 * process. deviceKeys and useDeviceKeys save and swap the shared CryptoConfig, freshDevice
 * switches the signed-in account, and drainSyncs waits out queued syncs before each switch. With
 * that, the owner's approval of the member's key can be followed by the member's device reading
 * the shared group.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.groupsWithHosts;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.Hosts.shareInEditor;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.settle;
import static testsupport.MainLooper.waitFor;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.CryptoConfig;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.CreateTeamTrialRequest;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet;
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import syncserver.SyncServerRule;

/**
 * From the account screen: the own public key with its fingerprint, and the team public-key list with
 * the members' keys from the server and each one's status; coming back to it reloads them. The owner confirms a
 * team mate's key there, and the team mate's device then reads the items shared with the team.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class TeamKeyManagementFragmentTest {

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Test
    public void listsMemberKeysAndResumeShowsApproval() throws Exception {
        ApiKey apiKey = rule.signInHere("owner@example.com", "70617373");
        SyncRestInterface api = RetrofitHelper.getAuthSyncRestInterface(apiKey);
        // postCreateTeamForTrial is a suspend function, so it is called from Java inside
        // runBlocking, with the continuation passed by hand.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                api.postCreateTeamForTrial(new CreateTeamTrialRequest("Ops", Collections.emptyList()), continuation));
        // Gives the account a personal key set on the server, so it can appear in the team key
        // list.
        api.postPersonalKeySet(new EncryptedPersonalKeySet(null, "cHJpdg==", "cGVycw==", "cHVi", null)).execute();

        byte[] ownKey = {1, 2, 3, 4};
        // The public key the screen shows comes from this value: the text must be the fixed string
        // below, and the fingerprint must be the Base64 of the SHA-256 of these same bytes.
        AppPreferences2.cryptoConfig.withHash(ownKey);

        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class);
        UserProfileActivity activity = controller.setup().get();
        activity.findViewById(R.id.buttonOwnPublicKey).performClick();
        idle();
        assertEquals("AQIDBA==", ((TextView) activity.findViewById(R.id.public_key_text_view)).getText().toString());
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(ownKey)),
                ((TextView) activity.findViewById(R.id.fingerprint_text_view)).getText().toString());
        // Back returns to the profile screen, where the team keys button is.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();

        activity.findViewById(R.id.buttonTeamKeys).performClick();
        idle();

        RecyclerView list = activity.findViewById(R.id.keys_recycler);
        // Waits for the adapter to hold the one member and for the RecyclerView to have laid out
        // its row, since the row's views are read next.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("owner@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.member_email)).getText().toString());
        // Before a team encryption key exists for the member, the row asks for the public key to
        // be confirmed.
        assertEquals("Confirm public key", ((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText().toString());

        // Once the server holds a team encryption key for the member, the status becomes
        // "Approved", but only after the list reloads.
        api.postTeamEncryptionKey(new NewEncryptedEncryptionKey("owner@example.com", "a2V5")).execute();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.keys_swipe_refresh_layout);
        // Pausing and resuming the activity is what triggers that reload; the refresh indicator
        // must have stopped before the new status counts.
        controller.pause().resume();
        waitFor(() -> !refresh.isRefreshing() && list.getChildCount() == 1
                && "Approved".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.status_text)).getText()));
    }

    @Test
    public void leavingTheKeyListWhileItReloadsDoesNotCrash() throws Exception {
        rule.signInHere("owner@example.com", "70617373");
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class);
        UserProfileActivity activity = controller.setup().get();
        activity.findViewById(R.id.buttonTeamKeys).performClick();
        idle();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.keys_swipe_refresh_layout);
        // The first load must be over, so the reload started by resume is the only one running
        // when the screen is left.
        waitFor(() -> !refresh.isRefreshing());

        java.util.concurrent.atomic.AtomicReference<Throwable> crash = new java.util.concurrent.atomic.AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A crash in a background callback would go to the default handler, not to this test, so
        // it is caught here and the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            controller.pause().resume();
            // Leaves the key list right after resume, while the reload it started is still
            // running.
            activity.getOnBackPressedDispatcher().onBackPressed();
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash.get());
    }

    /** One device's end-to-end keys: the personal pair, the personal key, the team key, its sender, the switch. */
    private static byte[][] deviceKeys() {
        // The enabled flag is kept as a one-byte array when set and as null when not, so it fits
        // in the same byte-array table.
        CryptoConfig keys = AppPreferences2.cryptoConfig;
        return new byte[][]{keys.getSeed(), keys.getHashedPassword(), keys.getMac(), keys.getKeyData(), keys.getSalt(),
                keys.isEnabled() ? new byte[1] : null};
    }

    private static void useDeviceKeys(byte[][] device) {
        // Passes entries 0 to 4 to the config's setters in index order; entry 5 only counts by
        // being null or not, which sets the enabled flag.
        CryptoConfig keys = AppPreferences2.cryptoConfig;
        keys.withHash(device[0]);
        keys.withNonce(device[1]);
        keys.withIv(device[2]);
        keys.withSalt(device[3]);
        keys.withSeed(device[4]);
        keys.withEnabled(device[5] != null);
    }

    @Test
    public void ownerConfirmsATeamMatesKeyAndTheTeamMatesDeviceReadsTheSharedGroup() throws Exception {
        String owner = "owner@example.com";
        String member = "member@example.com";
        // Both accounts must exist before the owner can create the team and add the member.
        rule.signIn(owner, HexUtils.hash("owner-pw"));
        rule.signIn(member, HexUtils.hash("member-pw"));
        rule.server().createTeam(owner, "Ops");
        rule.server().joinTeam(owner, member);
        // The member signs in with keys first, so that its device's key material can be saved
        // before the owner's sign-in replaces it.
        ApiKey memberKey = rule.signInWithKeys(member, "member-pw");
        byte[][] memberDevice = deviceKeys();

        // the owner's device: the team key, the group with its hosts shared and synced
        ApiKey ownerKey = rule.signInWithKeys(owner, "owner-pw");
        byte[][] ownerDevice = deviceKeys();
        // Marks this device as the team owner's, which the share step below relies on.
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("key_is_team_owner", true).commit();
        GroupDBModel group = saveGroup("Production");
        saveHost("db.example.com", group);
        saveHost("web.example.com", group);
        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            shareInEditor(main.get(), "Production");
            // Sharing is saved to the local group asynchronously, so the test polls the database
            // row before leaving the main screen.
            waitFor(() -> App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).isShared());
        }
        sync();

        // without the team key the team mate's device can't read the group
        teamMatesDevice(memberDevice, memberKey, () -> groupsWithHosts().size() == 1 && groupsWithHosts().get(0).contains(", "));
        // Without the team key, what arrived differs from the readable group and host names.
        assertNotEquals(java.util.Arrays.asList("Production[db.example.com, web.example.com]"), groupsWithHosts());

        // Syncs started by the member's device must end before the owner's keys and account are
        // put back.
        drainSyncs();
        useDeviceKeys(ownerDevice);
        freshDevice(ownerKey);
        try (ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class)) {
            UserProfileActivity activity = controller.setup().get();
            activity.findViewById(R.id.buttonTeamKeys).performClick();
            idle();
            RecyclerView list = activity.findViewById(R.id.keys_recycler);
            // Rows are found by the member's email, since the list order is not fixed.
            waitFor(() -> row(list, R.id.member_email, member) != null);
            TextView status = row(list, R.id.member_email, member).findViewById(R.id.status_text);
            assertEquals("Confirm public key", status.getText().toString());
            // Tapping the row opens a confirmation dialog, and its positive button approves the
            // key.
            row(list, R.id.member_email, member).performClick();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                    .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // The status turns to "Approved" after the server has taken the approval.
            waitFor(() -> row(list, R.id.member_email, member) != null && "Approved".contentEquals(
                    ((TextView) row(list, R.id.member_email, member).findViewById(R.id.status_text)).getText()));
        }

        // the team mate's device takes the team key with its next sync and reads the group and its hosts
        teamMatesDevice(memberDevice, memberKey,
                () -> groupsWithHosts().equals(java.util.Arrays.asList("Production[db.example.com, web.example.com]")));
    }

    /** Lets the syncs already queued end (the sync service runs them in turn) before the device changes hands. */
    private static void drainSyncs() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // Queued behind the syncs already waiting, so its callback firing means they have ended
        // too.
        App.getInstance().getSyncServiceHelper().fullSync((status, data) -> done.set(true));
        waitFor(done::get);
    }

    /** The team mate's fresh device, synced until it holds what is expected (syncs queued before may end first). */
    private static void teamMatesDevice(byte[][] keys, ApiKey key, java.util.function.BooleanSupplier holds) {
        drainSyncs();
        useDeviceKeys(keys);
        // Keys are put back before the account switch, so the sync that follows runs with the
        // member's own key material.
        freshDevice(key);
        sync();
        // Earlier queued syncs may finish first without the expected data, so the test keeps
        // polling until the condition holds.
        waitFor(holds);
    }
}
