/*
 * Runs GroupSaveCallback as the editor would. It adds a shared parent group, then a child with SSH
 * properties under it, and onGroupSaved passes the parent's id to the listener. The rows are then
 * read back through the group and SSH config adapters and the charset is resolved through the
 * child. An update with no parent and a new port is applied to the same local id.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A group saved as the group editor saves it (GroupDBModel(title, ssh, telnet, parent) handed to
 * GroupSaveCallback) is stored with its SSH config, under its parent, marked for sync; a group
 * under a shared parent is shared; an edit keeps the config row; hosts without a charset take the
 * group's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class GroupSaveTest {

    @Test
    public void groupIsStoredWithConfigUnderItsParentAndUpdatedInPlace() {
        // Collects every id the callback passes to its listener; the first constructor argument is
        // left null.
        List<Long> savedParents = new ArrayList<>();
        GroupSaveCallback callback = new GroupSaveCallback(null, savedParents::add, App.getInstance().getSyncServiceHelper());

        // Saved first so it has a local id before the child refers to it.
        GroupDBModel parent = new GroupDBModel("Team", null, null, null);
        parent.setShared(true);
        callback.onGroupAdded(parent);

        SshProperties ssh = new SshProperties();
        ssh.setPort(2022);
        ssh.setCharset("KOI8-R");
        GroupDBModel child = new GroupDBModel("Web", ssh, null, parent);
        callback.onGroupAdded(child);
        // The listener must fire once here with the parent's local id, as checked below.
        callback.onGroupSaved(child.getParentGroupId());

        GroupDBModel stored = App.getInstance().getGroupDBAdapter().getItemByLocalId(child.getIdInDatabase());
        assertEquals("Web", stored.getTitle());
        assertEquals(Long.valueOf(parent.getIdInDatabase()), stored.getParentGroupId());
        assertTrue(stored.isShared());
        // The save sets both the updated status and an update time on the stored row.
        assertEquals(DbAdapterAbstract.STATUS_UPDATED, stored.getStatus());
        assertNotNull(stored.getUpdatedAtTime());
        SshRemoteConfigDBModel config = App.getInstance().getSshConfigDBAdapter().getItemByLocalId(stored.getSshConfigId());
        assertEquals(Integer.valueOf(2022), config.getPort());
        assertEquals(1, savedParents.size());
        assertEquals(Long.valueOf(parent.getIdInDatabase()), savedParents.get(0));

        // A fresh SshProperties with no charset, merged against the stored group's id, takes the
        // group's "KOI8-R".
        assertEquals("KOI8-R", new SshProperties().getMergedCharset(stored.getIdInDatabase()));

        SshProperties edited = new SshProperties();
        edited.setPort(2200);
        GroupDBModel update = new GroupDBModel("Web servers", edited, null, null);
        // The local id picks the row the update overwrites; the null parent moves the group to the
        // top level, as checked below.
        update.setIdInDatabase(child.getIdInDatabase());
        callback.onGroupUpdated(update);

        GroupDBModel reread = App.getInstance().getGroupDBAdapter().getItemByLocalId(child.getIdInDatabase());
        assertEquals("Web servers", reread.getTitle());
        assertEquals(null, reread.getParentGroupId());
        // The update edits the existing config row rather than adding one, so the config id is
        // unchanged.
        assertEquals(stored.getSshConfigId(), reread.getSshConfigId());
        assertEquals(Integer.valueOf(2200),
                App.getInstance().getSshConfigDBAdapter().getItemByLocalId(reread.getSshConfigId()).convertToSshConfig().getPort());
        // Top-level groups now include at least the moved group and its former parent.
        assertFalse(App.getDatabase().getGroupAdapter().getItemsListByGroupId(null).isEmpty());
    }
}
