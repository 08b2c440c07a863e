package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.mainScreen;
import static testsupport.Hosts.row;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;
import static testsupport.Hosts.shareInEditor;
import static testsupport.MainLooper.waitFor;

import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import syncserver.SyncServerRule;

/**
 * The team owner unshares a shared group from its row menu on the hosts list: the group and its host are no
 * longer shared here, and after the sync a team mate's device no longer gets them. A team mate's row menu has
 * no Unshare.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class UnshareGroupTest {

    private static final String OWNER = "owner@example.com";
    private static final String MEMBER = "member@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /** The menu a long press on the group row opens, with its items. */
    private static AlertDialog rowMenu(SshNavigationDrawerActivity activity, String header) {
        waitFor(() -> row(activity, header) != null);
        row(activity, header).findViewById(R.id.clickable_layout).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    @Test
    public void ownerUnsharesAGroupFromItsRowAndATeamMateNoLongerGetsIt() throws Exception {
        ApiKey member = sync.signInToATeam(OWNER, MEMBER);
        // As the team creation leaves the owner's session.
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("key_is_team_owner", true).commit();
        GroupDBModel group = saveGroup("Production");
        long hostId = saveHost("db.example.com", group);
        sync();

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            shareInEditor(controller.get(), "Production");
            waitFor(() -> App.getInstance().getHostDBAdapter().getItemByLocalId(hostId).isShared());
        }
        sync();
        // the point up to which a team mate's device has synced, holding the shared group
        String memberSyncedUpTo = AppPreferences2.getInstance().getPreferences().getString(SyncServiceHelper.LAST_SYNC_NOW, null);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            AlertDialog menu = rowMenu(controller.get(), "Production");
            assertEquals(Arrays.asList("Open", "Move", "Delete", "Edit", "Unshare"), items(menu));
            shadowOf(menu).clickOnItem(4);
            waitFor(() -> "You have unshared the group".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).isShared());
        HostDBModel host = App.getInstance().getHostDBAdapter().getItemByLocalId(hostId);
        assertFalse(host.isShared());
        sync();

        // the team mate's device that holds the group drops it with its next sync
        AppPreferences2.getInstance().getPreferences().edit().putString(SyncServiceHelper.LAST_SYNC_NOW, memberSyncedUpTo)
                .remove("key_is_team_owner").commit();
        AppPreferences2.getInstance().setApiKey(member);
        sync();
        assertTrue(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());

        // the team mate's fresh device no longer gets the group or its host
        freshDevice(member);
        sync();
        assertTrue(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    @Test
    public void aTeamMatesRowMenuOfASharedGroupHasNoUnshare() {
        GroupDBModel group = new GroupDBModel("Production", null, null, null);
        group.setShared(true);
        saveGroup(group);

        try (ActivityController<SshNavigationDrawerActivity> controller = mainScreen()) {
            AlertDialog menu = rowMenu(controller.get(), "Production");
            assertEquals(Arrays.asList("Open", "Move", "Delete", "Edit"), items(menu));
        }
    }
}
