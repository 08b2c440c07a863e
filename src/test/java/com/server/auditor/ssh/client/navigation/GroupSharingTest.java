package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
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
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import syncserver.SyncServerRule;

/**
 * Sharing a group with the team through GroupSharingViewModel (and SharingHelper): the shared group and its host
 * reach the server on the next sync and come down on a team mate's device; a host moved into the shared group
 * follows it. The view model reports to the screen (GroupSharingListener) as GroupSharingActivity receives it;
 * that activity waits for the host list's GroupContainer/HostContainer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class GroupSharingTest {

    private static final String OWNER = "owner@example.com";
    private static final String MEMBER = "member@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    /** What the screen was asked to show, in order. */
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

    private static GroupDBModel saveGroup(String title) {
        GroupDBModel group = new GroupDBModel(title, null, null, null);
        new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper()).onGroupAdded(group);
        return group;
    }

    private static long saveHost(GroupDBModel group, String address) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(22);
        return App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper())
                .addHost(new Host(address, address, ssh, null, null, group, false), new ChainingHost(), new ArrayList<>());
    }

    private static void signInOnAFreshDevice(ApiKey key) {
        App.getDatabase().getHostAdapter().remove(null);
        App.getDatabase().getGroupAdapter().remove(null);
        App.getDatabase().getSshConfigAdapter().remove(null);
        AppPreferences2.getInstance().getPreferences().edit().remove(SyncServiceHelper.LAST_SYNC_NOW).commit();
        AppPreferences2.getInstance().setApiKey(key);
    }

    @Test
    public void sharedGroupAndAHostMovedIntoItReachATeamMate() throws Exception {
        ApiKey member = sync.signIn(MEMBER, "6d656d626572");
        AppPreferences2.getInstance().setApiKey(sync.signIn(OWNER, "6f776e6572"));
        sync.server().createTeam(OWNER, "Ops");
        sync.server().getAccount(MEMBER);
        sync.server().joinTeam(OWNER, MEMBER);
        GroupDBModel group = saveGroup("Production");
        saveHost(group, "db.example.com");
        long outside = saveHost(null, "web.example.com");
        saveHost(null, "laptop.example.com");
        sync();

        // share: the screen asks to confirm, the Share button runs the pending action
        GroupSharingViewModel viewModel = new GroupSharingViewModel();
        viewModel.init(screen, group.getIdInDatabase());
        waitFor(() -> shown.contains("confirm sharing"));
        viewModel.runSecondaryAction();
        waitFor(() -> shown.contains("shared"));
        assertTrue(App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).isShared());

        // move a host into the shared group: it is shared with it
        GroupSharingViewModel moveModel = new GroupSharingViewModel();
        moveModel.initWithMoves(screen, group.getIdInDatabase(), new ArrayList<>(),
                Collections.singletonList(outside), null);
        assertEquals("confirm moving", shown.get(shown.size() - 1));
        moveModel.runPendingAction();
        assertEquals("moved", shown.get(shown.size() - 1));
        HostDBModel moved = App.getInstance().getHostDBAdapter().getItemByLocalId(outside);
        assertEquals(Long.valueOf(group.getIdInDatabase()), moved.getGroupId());
        assertTrue(moved.isShared());
        sync();

        // the team mate's device brings the shared group with both hosts, not the owner's own host
        signInOnAFreshDevice(member);
        sync();
        List<GroupDBModel> groups = App.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, groups.size());
        assertEquals("Production", groups.get(0).getTitle());
        List<String> addresses = new ArrayList<>();
        for (HostDBModel host : App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted()) {
            assertEquals(Long.valueOf(groups.get(0).getIdInDatabase()), host.getGroupId());
            addresses.add(host.getAddress());
        }
        Collections.sort(addresses);
        assertEquals(java.util.Arrays.asList("db.example.com", "web.example.com"), addresses);
    }
}
