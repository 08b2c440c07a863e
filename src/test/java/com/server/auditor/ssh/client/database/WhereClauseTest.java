/*
 * Puts rows straight in through the adapters of App.getDatabase, then runs raw where-clause
 * strings and id lookups against them. One test finds and clears the config that points at an
 * identity, then removes the identity. One removes tag links by host and counts what is left. One
 * looks hosts up by config and remote id, then checks which groups count as repeats under the same
 * parent.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The code's own where clauses (MergeIssueDialog: "identity_id = N", "ssh_config_id = N",
 * "host_id == N", "tag_id = N") select and remove the rows they name, and lookups by local and
 * remote id find rows as the sync payloads and merge resolution expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class WhereClauseTest {

    @Test
    public void identityReferencesAreFoundAndCleared() {
        Database db = App.getDatabase();
        IdentityDBModel identity = new IdentityDBModel();
        identity.setUsername("root");
        long identityId = db.getIdentityAdapter().putItem(identity);
        SshRemoteConfigDBModel linked = new SshRemoteConfigDBModel();
        linked.setIdentityId(identityId);
        db.getSshConfigAdapter().putItem(linked);
        // A second config with no identity shows the clause does not match every row.
        db.getSshConfigAdapter().putItem(new SshRemoteConfigDBModel());

        List<SshRemoteConfigDBModel> found = db.getSshConfigAdapter().getItemList("identity_id = " + identityId);
        assertEquals(1, found.size());
        SshRemoteConfigDBModel model = found.get(0);
        model.setIdentityId(null);
        // Writes the cleared model back over its row, found by its local id narrowed to int.
        db.getSshConfigAdapter().editByLocalId((int) model.getIdInDatabase(), model);

        // Only once no config matches the clause is the identity removed.
        assertTrue(db.getSshConfigAdapter().getItemList("identity_id = " + identityId).isEmpty());
        db.getIdentityAdapter().removeItemByLocalId(identityId);
        assertNull(db.getIdentityAdapter().getItemByLocalId(identityId));
    }

    @Test
    public void hostLinksAreRemovedByHostAndTag() {
        Database db = App.getDatabase();
        db.getTagHostAdapter().putItem(new TagHostDBModel(1L, 3L));
        db.getTagHostAdapter().putItem(new TagHostDBModel(2L, 3L));
        // Links take tag id then host id: host 3 has tags 1 and 2, host 4 has tag 2.
        db.getTagHostAdapter().putItem(new TagHostDBModel(2L, 4L));

        // SQLite accepts == as equality, so this removes both links of host 3.
        db.getTagHostAdapter().remove("host_id == 3");
        assertEquals(1, db.getTagHostAdapter().getItemList(null).size());
        // The one link left is tag 2 on host 4.
        assertEquals(1, db.getTagHostAdapter().getItemList("tag_id = 2").size());
    }

    @Test
    public void configUsersAndRemoteIdsAndRepeatedGroups() {
        Database db = App.getDatabase();
        HostDBModel host = new HostDBModel();
        host.setAddress("a.test");
        host.setSshConfigId(7L);
        // 7 and 501 are the values the lookups below search for.
        host.setIdOnServer(501L);
        db.getHostAdapter().putItem(host);

        // getItemList's element is cast back to HostDBModel to read the address.
        assertEquals("a.test", ((HostDBModel) db.getHostAdapter().getItemList("ssh_config_id = 7").get(0)).getAddress());
        assertEquals("a.test", db.getHostAdapter().getItemByRemoteId(501L).getAddress());
        // A remote id with no row gives null.
        assertNull(db.getHostAdapter().getItemByRemoteId(502L));
        db.getHostAdapter().removeItemByRemoteId(501L);
        // The only host was removed by its remote id, so the full list is empty.
        assertTrue(db.getHostAdapter().getItemList(null).isEmpty());

        GroupDBModel parent = new GroupDBModel("Cloud");
        // putItem gives the model its local id, which the children then use as parent id.
        db.getGroupAdapter().putItem(parent);
        GroupDBModel child = new GroupDBModel("Web");
        child.setParentGroupId(parent.getIdInDatabase());
        db.getGroupAdapter().putItem(child);
        GroupDBModel same = new GroupDBModel("Web");
        same.setParentGroupId(parent.getIdInDatabase());
        // same has the stored child's title and parent, atRoot has the title but no parent, and
        // neither is saved.
        GroupDBModel atRoot = new GroupDBModel("Web");

        // A repeat needs the same title under the same parent, so same counts and atRoot does not.
        assertTrue(db.getGroupAdapter().checkOnRepeatInNotDeletedItems(same));
        assertFalse(db.getGroupAdapter().checkOnRepeatInNotDeletedItems(atRoot));
        // The stored child is not counted as a repeat of itself.
        assertFalse(db.getGroupAdapter().checkOnRepeatInNotDeletedItems(child));
        assertEquals("Web", db.getGroupAdapter().getItemsListByGroupId(parent.getIdInDatabase()).get(0).getTitle());
        // The parent is read from the child's stored parent id.
        assertEquals("Cloud", child.getParentGroupDBModel().getTitle());
    }
}
