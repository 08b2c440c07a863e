package com.server.auditor.ssh.client.fragments.hostngroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.GroupSharingListener;
import com.server.auditor.ssh.client.navigation.GroupSharingViewModel;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    private final List<String> shown = new ArrayList<>();

    private final GroupSharingListener screen = new GroupSharingListener() {
        @Override public void onCancel() { shown.add("cancel"); }
        @Override public void onDone() { shown.add("done"); }
        @Override public void openLearnMore(String link) { shown.add("learn more"); }
        @Override public void showError(String message) { shown.add("error " + message); }
        @Override public void showSuccess() { shown.add("shared"); }
        @Override public void showGroupSelection() { shown.add("confirm sharing"); }
        @Override public void showMoveChains() { shown.add("confirm moving"); }
        @Override public void showMoveHosts() { shown.add("confirm moving hosts"); }
        @Override public void showSharingFragment() { shown.add("moved"); }
    };

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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

    private static void sync() {
        App.getInstance().triggerSync();
        waitFor(() -> !"processing".equals(App.getInstance().getSyncStatus().getValue())
                && App.getInstance().getSyncStatus().getValue() != null);
        assertEquals("success", App.getInstance().getSyncStatus().getValue());
    }

    private static GroupDBModel saveGroup(String title, boolean shared) {
        GroupDBModel group = new GroupDBModel(title, null, null, null);
        group.setShared(shared);
        new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper()).onGroupAdded(group);
        return group;
    }

    private static long saveHost(GroupDBModel group, String address) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(22);
        return App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(new Host(address, address, ssh, null, null, group, false), new ChainingHost(), new ArrayList<>());
    }

    /** The menu a long press on the group row opens, with its items. */
    private static AlertDialog rowMenu(SshNavigationDrawerActivity activity, String header) {
        waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.hosts_list_view);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (header.equals(((TextView) row.findViewById(R.id.header_text)).getText().toString())) {
                    row.findViewById(R.id.clickable_layout).performLongClick();
                    return true;
                }
            }
            return false;
        });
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
        ApiKey member = sync.signIn(MEMBER, "6d656d626572");
        AppPreferences2.getInstance().setApiKey(sync.signIn(OWNER, "6f776e6572"));
        sync.server().createTeam(OWNER, "Ops");
        sync.server().getAccount(MEMBER);
        sync.server().joinTeam(OWNER, MEMBER);
        // As the team creation leaves the owner's session.
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("key_is_team_owner", true).commit();
        GroupDBModel group = saveGroup("Production", false);
        long hostId = saveHost(group, "db.example.com");
        sync();

        GroupSharingViewModel viewModel = new GroupSharingViewModel();
        viewModel.init(screen, group.getIdInDatabase());
        waitFor(() -> shown.contains("confirm sharing"));
        viewModel.runSecondaryAction();
        waitFor(() -> shown.contains("shared"));
        assertTrue(App.getInstance().getHostDBAdapter().getItemByLocalId(hostId).isShared());
        sync();
        // the point up to which a team mate's device has synced, holding the shared group
        String memberSyncedUpTo = AppPreferences2.getInstance().getPreferences().getString(SyncServiceHelper.LAST_SYNC_NOW, null);

        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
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
        App.getDatabase().getHostAdapter().remove(null);
        App.getDatabase().getGroupAdapter().remove(null);
        App.getDatabase().getSshConfigAdapter().remove(null);
        AppPreferences2.getInstance().getPreferences().edit().remove(SyncServiceHelper.LAST_SYNC_NOW)
                .remove("key_is_team_owner").commit();
        AppPreferences2.getInstance().setApiKey(member);
        sync();
        assertTrue(App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    @Test
    public void aTeamMatesRowMenuOfASharedGroupHasNoUnshare() {
        saveGroup("Production", true);

        try (ActivityController<SshNavigationDrawerActivity> controller =
                     Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup()) {
            AlertDialog menu = rowMenu(controller.get(), "Production");
            assertEquals(Arrays.asList("Open", "Move", "Delete", "Edit"), items(menu));
        }
    }
}
