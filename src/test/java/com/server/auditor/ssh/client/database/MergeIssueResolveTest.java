/*
 * Each test puts rows straight into the database and opens MergeIssueDialog for a BulkBadRequest
 * naming a set and a local id. It then presses the positive button of the shown AlertDialog. After
 * a host conflict only the unrelated tag link is left. After an identity conflict the SSH config
 * stays with its identity cleared. The third test shows two conflicts from one dialog object and
 * confirms only the first, so only the host goes.
 */
package com.server.auditor.ssh.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.utils.mergeissue.MergeIssueDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A sync conflict on a host or an identity, confirmed in MergeIssueDialog, removes the local row
 * after removing or clearing the rows that point at it (through the code's own where clauses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class MergeIssueResolveTest {

    private void confirm(BulkBadRequest request) {
        // A set-up activity is needed to show the dialog on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new MergeIssueDialog().show(activity, request, new SyncServiceHelper());
        // Robolectric tracks the latest shown AlertDialog, here the one just opened by show.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running queued main-looper work lets anything posted by the click finish before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void conflictingHostIsRemovedWithItsTagLinks() {
        Database db = App.getDatabase();
        HostDBModel host = new HostDBModel();
        host.setAddress("conflict.test");
        long hostId = db.getHostAdapter().putItem(host);
        // Both links use tag 1: one points at the host, the other at hostId + 1, which has no row,
        // so the check below can tell that only the host's own links go.
        db.getTagHostAdapter().putItem(new TagHostDBModel(1L, hostId));
        db.getTagHostAdapter().putItem(new TagHostDBModel(1L, hostId + 1));

        confirm(new BulkBadRequest("host_set", hostId, 77L, "conflict"));

        assertNull(db.getHostAdapter().getItemByLocalId(hostId));
        // The remaining link is the one to hostId + 1.
        assertEquals(1, db.getTagHostAdapter().getItemList(null).size());
    }

    @Test
    public void conflictingIdentityIsRemovedAndConfigsKeptWithoutIt() {
        Database db = App.getDatabase();
        IdentityDBModel identity = new IdentityDBModel();
        identity.setUsername("root");
        long identityId = db.getIdentityAdapter().putItem(identity);
        SshRemoteConfigDBModel config = new SshRemoteConfigDBModel();
        config.setIdentityId(identityId);
        // The config refers to the identity by its local id.
        long configId = db.getSshConfigAdapter().putItem(config);

        confirm(new BulkBadRequest("identity_set", identityId, 5L, "conflict"));

        assertNull(db.getIdentityAdapter().getItemByLocalId(identityId));
        SshRemoteConfigDBModel kept = db.getSshConfigAdapter().getItemByLocalId(configId);
        assertNotNull(kept);
        // The config survives with its identity reference set to null instead of being deleted.
        assertNull(kept.getIdentityId());
        // The where clause the resolution uses now matches no row.
        assertTrue(db.getSshConfigAdapter().getItemList("identity_id = " + identityId).isEmpty());
    }

    @Test
    public void aSecondConflictWaitsWhileTheFirstIsShown() {
        Database db = App.getDatabase();
        HostDBModel host = new HostDBModel();
        host.setAddress("conflict.test");
        long hostId = db.getHostAdapter().putItem(host);
        IdentityDBModel identity = new IdentityDBModel();
        identity.setUsername("root");
        long identityId = db.getIdentityAdapter().putItem(identity);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MergeIssueDialog merge = new MergeIssueDialog();

        merge.show(activity, new BulkBadRequest("host_set", hostId, 77L, "conflict"), new SyncServiceHelper());
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second conflict is shown while the first dialog is still open, before any button is
        // pressed.
        merge.show(activity, new BulkBadRequest("identity_set", identityId, 5L, "conflict"), new SyncServiceHelper());
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming the first dialog alone removes the host and leaves the identity stored.
        assertNull(db.getHostAdapter().getItemByLocalId(hostId));
        assertNotNull(db.getIdentityAdapter().getItemByLocalId(identityId));
    }
}
