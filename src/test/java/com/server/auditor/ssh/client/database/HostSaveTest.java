/*
 * Saves hosts through the HostManager from App.createHostManager and reads them back through the
 * host, tag, tag-host and chain-host adapters; their group is first made with GroupSaveCallback.
 * One test checks a fresh host with two tags. One checks that an update keeps the SSH config row,
 * clears the group and replaces the tags, and that delete only marks rows. One checks that a jump
 * host is stored as the chain of the second host's SSH config.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;
import com.server.auditor.ssh.client.utils.groups.HostManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A host saved with its group, SSH settings, identity and tags, as the host editor saves it
 * (App.createHostManager → addHost / updateHost, HostConnectionHandler → delete), reads back
 * through getApplicationModel the way the editors and the list read it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class HostSaveTest {

    private GroupDBModel saveGroup(String title) {
        GroupDBModel group = new GroupDBModel(title, null, null, null);
        // With a null listener only onGroupAdded's storing is used, and it gives the group the
        // local id the tests read later.
        GroupSaveCallback callback = new GroupSaveCallback(null, null, App.getInstance().getSyncServiceHelper());
        callback.onGroupAdded(group);
        return group;
    }

    private Host newHost(GroupDBModel group, int port) {
        SshProperties ssh = new SshProperties();
        ssh.setPort(port);
        ssh.setIdentity(new Identity(null, "root", "secret", null, false));
        // Only SSH properties are set, with the user root and a password as identity; the telnet
        // properties are expected to read back null.
        return new Host("example.test", "web", ssh, null, null, group, false);
    }

    @Test
    public void savedHostReadsBackWithGroupConfigIdentityAndTags() {
        GroupDBModel group = saveGroup("Servers");
        HostManager manager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());

        List<TagDBModel> tags = new ArrayList<>(Arrays.asList(new TagDBModel("prod"), new TagDBModel("eu")));
        // addHost returns the new host's local id, used for every lookup below; an empty
        // ChainingHost means no jump hosts.
        long id = manager.addHost(newHost(group, 2222), new ChainingHost(), tags);

        // getApplicationModel builds the Host from its row together with its group, SSH config and
        // identity, as the assertions below read them.
        Host host = App.getInstance().getHostDBAdapter().getApplicationModel(id);
        assertNotNull(host);
        assertEquals(Long.valueOf(id), host.getHostId());
        assertEquals("web", host.getAlias());
        assertEquals("example.test", host.getHost());
        assertEquals("Servers", host.getGroup().getTitle());
        assertEquals(Integer.valueOf(2222), host.getSshProperties().getPort());
        assertEquals("root", host.getSshProperties().getUser());
        assertEquals("secret", host.getSshProperties().getPassword());
        assertNull(host.getTelnetProperties());

        List<String> tagTitles = new ArrayList<>();
        // Walks every non-deleted tag link and keeps the titles of those for this host, so the
        // order follows the stored links and is expected to match the order the tags were given.
        for (TagHostDBModel link : App.getDatabase().getTagHostAdapter().getItemListWhichNotDeleted()) {
            if (link.getHostId() == id) {
                tagTitles.add(App.getInstance().getTagDBAdapter().getItemByLocalId(link.getTagId()).getTitle());
            }
        }
        assertEquals(Arrays.asList("prod", "eu"), tagTitles);
        // Exactly one host is filed under the group's local id.
        assertEquals(1, App.getDatabase().getHostAdapter().getItemsListByGroupId(group.getIdInDatabase()).size());
    }

    @Test
    public void updateKeepsConfigRowAndReplacesTags_deleteMarksRows() {
        GroupDBModel group = saveGroup("Servers");
        HostManager manager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());
        TagDBModel prod = new TagDBModel("prod");
        long id = manager.addHost(newHost(group, 22), new ChainingHost(), new ArrayList<>(Arrays.asList(prod)));
        // The config row id is taken before the update so it can be compared afterwards.
        Long configId = App.getInstance().getHostDBAdapter().getItemByLocalId(id).getSshConfigId();

        // The edited host has no group and a new port, 2200.
        Host edited = newHost(null, 2200);
        assertTrue(manager.updateHost(id, edited, null, new ArrayList<>(Arrays.asList(new TagDBModel("test")))));

        HostDBModel row = App.getInstance().getHostDBAdapter().getItemByLocalId(id);
        assertEquals(configId, row.getSshConfigId());
        assertNull(row.getGroupId());
        assertEquals(Integer.valueOf(2200), App.getInstance().getHostDBAdapter().getApplicationModel(id).getSshProperties().getPort());
        // Counts this host's live tag links; only the new "test" tag may remain, so the link to
        // prod must be gone.
        int links = 0;
        for (TagHostDBModel link : App.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted()) {
            if (link.getHostId() == id) {
                links++;
                assertEquals("test", App.getInstance().getTagDBAdapter().getItemByLocalId(link.getTagId()).getTitle());
            }
        }
        assertEquals(1, links);

        // An id with no row gives false and changes nothing.
        assertFalse(manager.updateHost(9999L, edited, null, new ArrayList<>()));

        // delete takes an int, so the long id is narrowed; ids this small fit.
        manager.delete((int) id);
        // The host and its tag links drop out of the non-deleted lists.
        assertTrue(App.getInstance().getHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertTrue(App.getInstance().getTagHostDBAdapter().getItemListWhichNotDeleted().isEmpty());
        // The row stays, marked, so the deletion can be synced.
        assertNotNull(App.getInstance().getHostDBAdapter().getItemByLocalId(id));
    }

    @Test
    public void chainOfHostsIsStoredForTheSshConfig() {
        HostManager manager = App.getInstance().createHostManager(App.getInstance().getSyncServiceHelper());
        // The jump host is saved first and read back as a Host so it can be put in the chain.
        long jumpId = manager.addHost(newHost(null, 22), new ChainingHost(), new ArrayList<>());
        Host jump = App.getInstance().getHostDBAdapter().getApplicationModel(jumpId);

        long id = manager.addHost(newHost(null, 22), new ChainingHost(null, new ArrayList<>(Arrays.asList(jump))), new ArrayList<>());

        Host host = App.getInstance().getHostDBAdapter().getApplicationModel(id);
        // Chains are looked up by the SSH config's database id, not by host id.
        ChainingHost chain = App.getInstance().getChainHostsDBAdapter()
                .getChainHostAppModelByConfigId(host.getSafeSshProperties().getDbId());
        assertNotNull(chain);
        assertEquals(1, chain.getHostList().size());
        // The chain holds one host, the jump host, matched by its local id.
        assertEquals(jumpId, chain.getHostList().get(0).getId());
    }
}
