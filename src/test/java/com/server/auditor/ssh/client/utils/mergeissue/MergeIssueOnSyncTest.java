/*
 * Drives a sync conflict end to end against the server held by SyncServerRule. The test signs in,
 * saves a host and syncs it, deletes the host on the server through the bulk endpoint, then marks
 * the local copy as updated and triggers another sync. The refused upload must make syncEnd()
 * report "failed" and show the merge-issue AlertDialog. Pressing the dialog's positive button must
 * then end in a successful sync, with the host gone both locally and on the server. The first sync
 * has to come first, because it gives the host the server id that the delete set names.
 */
package com.server.auditor.ssh.client.utils.mergeissue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syncserver.SyncServerRule.sync;
import static syncserver.SyncServerRule.syncEnd;
import static testsupport.Hosts.saveHost;
import static testsupport.MainLooper.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import syncserver.SyncServerRule;

/**
 * A sync whose upload the server refuses (the host was deleted on another device and changed here) opens the
 * merge dialog on the screen in front; confirming it removes the local host and syncs again, which goes through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TermiusApplication.class)
public class MergeIssueOnSyncTest {

    /**
     * The same account is used to sign in and, at the end, to look up the server-side items.
     */
    private static final String USER = "merge@example.com";

    @Rule
    public SyncServerRule rule = new SyncServerRule();

    @Test
    public void refusedUploadOpensTheMergeDialogAndConfirmingItSyncsAgain() throws Exception {
        // A started activity gives the dialog a screen in front of it and resolves the expected
        // title string.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        rule.signInHere(USER, "70617373");
        SshProperties ssh = new SshProperties();
        ssh.setPort(22);
        long hostId = saveHost(new Host("web.example.com", "web", ssh, null, null, null, false));
        // After this sync the host has an id on the server, which getIdOnServer() supplies for the
        // delete below.
        sync();
        HostDBModel host = App.getDatabase().getHostAdapter().getItemByLocalId(hostId);

        // another device deletes the host; this one changes it before its next sync
        JsonObject deleted = new JsonObject();
        deleted.addProperty("type", "host_set");
        deleted.addProperty("id", host.getIdOnServer());
        JsonArray set = new JsonArray();
        set.add(deleted);
        JsonObject body = new JsonObject();
        body.add("delete_set", set);
        // This posts straight to the server with the signed-in API key, as another device would,
        // and leaves the local database untouched.
        assertEquals(200, RetrofitHelper.getAuthSyncRestInterface(AppPreferences2.getInstance().getApiKey())
                .postBulk(body).execute().code());
        host.setTitle("renamed");
        // STATUS_UPDATED queues the renamed host for upload on the next sync, which collides with
        // the server-side delete.
        host.setStatus(DbAdapterAbstract.STATUS_UPDATED);
        App.getDatabase().getHostAdapter().putItem(host);

        App.getInstance().triggerSync();
        // The test waits for the dialog first; syncEnd() then reports how that conflicting sync
        // ended.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("failed", syncEnd());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(com.server.auditor.ssh.client.R.string.dialog_title_merge_issue),
                shadowOf(dialog).getTitle().toString());

        // Confirming the merge starts the follow-up sync, whose result the next syncEnd() returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("success", syncEnd());
        // The host must be gone both in the local database and on the server.
        assertTrue(App.getDatabase().getHostAdapter().getItemListWhichNotDeleted().isEmpty());
        assertTrue(rule.server().getItems(USER, "host_set").isEmpty());
    }
}
