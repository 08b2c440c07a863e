package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syncserver.SyncServerRule.freshDevice;
import static syncserver.SyncServerRule.sync;
import static testsupport.Hosts.saveGroup;
import static testsupport.Hosts.saveHost;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import syncserver.SyncServerRule;

/**
 * Sharing a group with the team through GroupSharingViewModel (and SharingHelper): the shared group and its host
 * reach the server on the next sync and come down on a team mate's device; a host moved into the shared group
 * follows it. The view model reports to the screen (GroupSharingListener) as GroupSharingActivity receives it;
 * that activity waits for HostGroupAdapter and the host list's icons.IconType.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class GroupSharingTest {

    private static final String OWNER = "owner@example.com";
    private static final String MEMBER = "member@example.com";

    @Rule
    public SyncServerRule sync = new SyncServerRule();

    private final SharingScreen screen = new SharingScreen();

    @Test
    public void sharedGroupAndAHostMovedIntoItReachATeamMate() throws Exception {
        ApiKey member = sync.signInToATeam(OWNER, MEMBER);
        GroupDBModel group = saveGroup("Production");
        saveHost("db.example.com", group);
        long outside = saveHost("web.example.com", null);
        saveHost("laptop.example.com", null);
        sync();

        // share: the screen asks to confirm, the Share button runs the pending action
        screen.share(group.getIdInDatabase());
        assertTrue(App.getInstance().getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).isShared());

        // move a host into the shared group: it is shared with it
        GroupSharingViewModel moveModel = new GroupSharingViewModel();
        moveModel.initWithMoves(screen, group.getIdInDatabase(), new ArrayList<>(),
                Collections.singletonList(outside), null);
        assertEquals("confirm moving", screen.shown.get(screen.shown.size() - 1));
        moveModel.runPendingAction();
        assertEquals("moved", screen.shown.get(screen.shown.size() - 1));
        HostDBModel moved = App.getInstance().getHostDBAdapter().getItemByLocalId(outside);
        assertEquals(Long.valueOf(group.getIdInDatabase()), moved.getGroupId());
        assertTrue(moved.isShared());
        sync();

        // the team mate's device brings the shared group with both hosts, not the owner's own host
        freshDevice(member);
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
