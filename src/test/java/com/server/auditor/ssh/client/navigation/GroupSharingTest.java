/*
 * Each test builds the same team, group and hosts with teamWithAGroup, then drives real screens
 * under Robolectric. A launching activity starts GroupSharingActivity for result, and the test
 * captures that intent and rebuilds the screen from it with sharingScreen. It clicks through the
 * screen's steps and hands the result code back with receiveResult, because Robolectric does not
 * deliver results on its own. Checks then read the local database and, in the first test, what a
 * second device signed in as the team mate downloads after sync.
 */
package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.groupsWithHosts;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.Hosts.shareInEditor;
import static testsupport.MainLooper.idle;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

import syncserver.SyncServerRule;

/**
 * The team owner shares a group holding two hosts through GroupSharingActivity as the app starts it: from the
 * group's editor, where a host that a chain in the group uses is moved in first; from the confirmation screen;
 * and from the host editor, where a chain host from outside moves into the shared group. A team mate's fresh
 * device then holds the group with its hosts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class GroupSharingTest {

    /**
     * Account emails for the sync server: OWNER runs the app on this device, and MEMBER is the
     * team mate whose key opens a fresh device in the first test.
     */
    private static final String OWNER = "owner@example.com";
    private static final String MEMBER = "member@example.com";

    /**
     * Supplies the sync server for each test; signInToATeam, signInHere and server() are called on
     * it, while the static sync() and freshDevice act on the same rule class.
     */
    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /** The owner of a team with a team mate, the group "Production" with db and web, web chained through jump. */
    private ApiKey teamWithAGroup(GroupDBModel[] group, long[] web) throws Exception {
        // Signs this device in as the team owner and returns the team mate's key, which only the
        // first test uses, passing it to freshDevice.
        ApiKey member = sync.signInToATeam(OWNER, MEMBER);
        // As the team creation leaves the owner's session.
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("key_is_team_owner", true).commit();
        // The group and the ids are handed back through one-element arrays, so callers can read
        // them after the helper returns.
        group[0] = saveGroup("Production");
        saveHost("db.example.com", group[0]);
        // Jump is saved with no group, so it lies outside Production; that outside chain host is
        // what the sharing screens later offer to move in.
        long jump = saveHost("jump.example.com", null);
        SshProperties ssh = new SshProperties();
        ssh.setPort(22);
        // Web goes through the host manager with a ChainingHost listing jump, so its SSH config
        // points at the outside host; the last argument is an empty list.
        web[0] = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper()).addHost(
                new Host("web.example.com", "web.example.com", ssh, null, null, group[0], false),
                new ChainingHost(null, Collections.singletonList(App.getInstance().getHostDBAdapter().getApplicationModel(jump))),
                new ArrayList<>());
        return member;
    }

    /** The sharing screen the activity asked for, started as Android starts it. */
    private static ActivityController<GroupSharingActivity> sharingScreen(ShadowActivity.IntentForResult started) {
        // Fails here, not later with a null intent, when the launching screen never asked for the
        // sharing screen.
        assertNotNull(started);
        // Builds from the captured intent so its action and extras reach the activity; setup runs
        // it through create, start and resume.
        return Robolectric.buildActivity(GroupSharingActivity.class, started.intent).setup();
    }

    /**
     * The title text tells the sharing screen's modes apart: subtitle, share question or move
     * chain hosts.
     */
    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void groupSharedInItsEditorTakesTheChainHostAlongToATeamMate() throws Exception {
        GroupDBModel[] group = new GroupDBModel[1];
        ApiKey member = teamWithAGroup(group, new long[1]);
        // Uploads the starting data, so the later sync after sharing only has to send the changes.
        sync();

        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            shareInEditor(main.get(), "Production");
            // The editor starts the sharing screen after background work, so the test polls; peek
            // leaves the intent in place for the get on the next line, which consumes it.
            waitFor(() -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
            try (ActivityController<GroupSharingActivity> controller = sharingScreen(started)) {
                GroupSharingActivity screen = controller.get();
                // The move-and-share button appears only once the screen has found a chain host
                // outside the group.
                waitFor(() -> screen.findViewById(R.id.move_and_share_button) != null);
                assertEquals(screen.getString(R.string.group_sharing_subtitle_text, "Production"), title(screen));
                // Jump is listed among the hosts to move, as web's chain uses it.
                assertNotNull(row(screen.findViewById(R.id.hosts_list_view), R.id.header_text, "jump.example.com"));
                screen.findViewById(R.id.move_and_share_button).performClick();
                waitFor(() -> screen.findViewById(R.id.done_button) != null);
                // After the move, jump is listed with the group's hosts.
                assertNotNull(row(screen.findViewById(R.id.group_list_view), R.id.header_text, "jump.example.com"));
                screen.findViewById(R.id.done_button).performClick();
                idle();
                assertTrue(screen.isFinishing());
                // Passes the sharing screen's result code to the main activity, as Android would
                // when it closes.
                shadowOf(main.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
            }
            // the editor saves again: the group is shared with what it holds
            waitFor(() -> App.getInstance().getGroupDBAdapter().getItemByLocalId(group[0].getIdInDatabase()).isShared());
        }
        // All three hosts, db, web and the moved jump, must be shared.
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            assertTrue(host.getAddress(), host.isShared());
        }
        // Uploads the shared group and hosts so the team mate can receive them.
        sync();

        // Switches to a new device signed in with the team mate's key; the sync that follows
        // downloads what the team shares.
        freshDevice(member);
        sync();
        // Exactly one group reaches the team mate, holding db, jump and web.
        assertEquals(Collections.singletonList("Production[db.example.com, jump.example.com, web.example.com]"),
                groupsWithHosts());
    }

    @Test
    public void groupSharedOnTheConfirmationScreenIsSharedWithItsHosts() throws Exception {
        GroupDBModel[] group = new GroupDBModel[1];
        teamWithAGroup(group, new long[1]);
        // the chain host already sits in the group: nothing has to move
        for (HostDBModel jump : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            jump.setGroupId(group[0].getIdInDatabase());
            App.getInstance().getHostsApiAdapter().putItem(jump);
        }

        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            // Starts the sharing screen for result from the main activity directly, without the
            // editor.
            GroupSharingActivity.launcher.launchMoveGroupAndShare(main.get(), group[0]);
            try (ActivityController<GroupSharingActivity> controller =
                         sharingScreen(shadowOf(main.get()).getNextStartedActivityForResult())) {
                GroupSharingActivity screen = controller.get();
                // With no host to move, the screen opens on the share question, whose button is
                // share_group.
                waitFor(() -> screen.findViewById(R.id.share_group) != null);
                assertEquals(screen.getString(R.string.group_sharing_share_question, "Production"), title(screen));
                screen.findViewById(R.id.share_group).performClick();
                waitFor(() -> screen.findViewById(R.id.done_button) != null);
                // The done step lists the group itself by name.
                assertNotNull(row(screen.findViewById(R.id.group_list_view), R.id.header_text, "Production"));
                screen.findViewById(R.id.done_button).performClick();
                idle();
                // Closing with done answers RESULT_OK to the launcher.
                assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            }
        }
        assertTrue(App.getInstance().getGroupDBAdapter().getItemByLocalId(group[0].getIdInDatabase()).isShared());
        // Three hosts, db, jump and web, sit in the group after sharing.
        assertEquals(3, App.getInstance().getHostDBAdapter().getItemsListByGroupId(group[0].getIdInDatabase()).size());
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            assertTrue(host.getAddress(), host.isShared());
        }
    }

    @Test
    public void groupWhoseChainNamesADeletedHostIsSharedWithItsHosts() throws Exception {
        GroupDBModel[] group = new GroupDBModel[1];
        teamWithAGroup(group, new long[1]);
        // the chain host is deleted; web's chain still names it until the next sync
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            // Only the host whose address starts with "jump" is deleted; the cast turns its long
            // local id into the int that delete takes.
            if (host.getAddress().startsWith("jump")) {
                App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                        .delete((int) host.getIdInDatabase());
            }
        }

        // Started by hand with the action and group_id extra, without a launching activity, so the
        // result goes nowhere and only the database is checked.
        Intent sharing = new Intent(RuntimeEnvironment.getApplication(), GroupSharingActivity.class)
                .setAction("move_group_and_share").putExtra("group_id", group[0].getIdInDatabase());
        try (ActivityController<GroupSharingActivity> controller =
                     Robolectric.buildActivity(GroupSharingActivity.class, sharing).setup()) {
            GroupSharingActivity screen = controller.get();
            // The deleted chain host is not offered for moving: the screen goes straight to the
            // share question.
            waitFor(() -> screen.findViewById(R.id.share_group) != null);
            screen.findViewById(R.id.share_group).performClick();
            waitFor(() -> screen.findViewById(R.id.done_button) != null);
        }
        // The group and the hosts still present, db and web, are shared.
        assertTrue(App.getInstance().getGroupDBAdapter().getItemByLocalId(group[0].getIdInDatabase()).isShared());
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            assertTrue(host.getAddress(), host.isShared());
        }
    }

    @Test
    public void hostOfASharedGroupChainedThroughAnOutsideHostMovesItIn() throws Exception {
        GroupDBModel[] group = new GroupDBModel[1];
        long[] web = new long[1];
        teamWithAGroup(group, web);
        // Reloads the group and marks it shared through the group API adapter, so the host editor
        // sees a shared group from the start.
        GroupDBModel shared = App.getInstance().getGroupDBAdapter().getItemByLocalId(group[0].getIdInDatabase());
        shared.setShared(true);
        App.getInstance().getGroupApiAdapter().putItem(shared);

        try (ActivityController<SshNavigationDrawerActivity> main = mainScreen()) {
            SshNavigationDrawerActivity activity = main.get();
            // Rows load after background work, so each row is awaited before it is clicked.
            waitFor(() -> row(activity, "Production") != null);
            row(activity, "Production").findViewById(R.id.clickable_layout).performClick();
            waitFor(() -> row(activity, "web.example.com") != null);
            row(activity, "web.example.com").findViewById(R.id.clickable_layout).performLongClick();
            shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(3);
            idle();
            // Saving web, whose chain uses jump outside the shared group, makes the editor start
            // the sharing screen for result.
            shadowOf(activity).clickMenuItem(R.id.save);
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            try (ActivityController<GroupSharingActivity> controller = sharingScreen(started)) {
                GroupSharingActivity screen = controller.get();
                waitFor(() -> screen.findViewById(R.id.move_and_share_button) != null);
                // Here the title is the move-chain-hosts one rather than the subtitle of the group
                // editor case.
                assertEquals(screen.getString(R.string.group_sharing_move_chain_hosts_title, "Production"), title(screen));
                // Web is shown as the group's host and jump as the host that must move in.
                assertNotNull(row(screen.findViewById(R.id.group_list_view), R.id.header_text, "web.example.com"));
                assertNotNull(row(screen.findViewById(R.id.hosts_list_view), R.id.header_text, "jump.example.com"));
                screen.findViewById(R.id.move_and_share_button).performClick();
                waitFor(() -> screen.findViewById(R.id.done_button) != null);
                screen.findViewById(R.id.done_button).performClick();
                idle();
                // Passes the result back so the host editor can finish its save.
                shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
            }
            // the editor saves the host again and closes
            waitFor(() -> activity.findViewById(R.id.hostname_edit_text) == null);
        }
        // the chain host moved into the shared group and is shared with it, as is the host saved again
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            // Every host, jump included, now belongs to the group.
            assertEquals(host.getAddress(), Long.valueOf(group[0].getIdInDatabase()), host.getGroupId());
            // The expected flag is false only for db, the one host neither moved nor saved again.
            assertEquals(host.getAddress(), !host.getAddress().startsWith("db"), host.isShared());
        }
        // Web's chain still holds exactly one host, jump, after the move and the second save.
        assertEquals(1, App.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(App.getInstance().getHostDBAdapter().getItemByLocalId(web[0]).getSshConfigId())
                .getHostList().size());
    }
}
