package com.server.auditor.ssh.client.utils.groups;

import android.app.Activity;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.SharingHelper;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * Stores a group built by the group editor, with its SSH and Telnet settings as config rows,
 * marked for sync; the wrappers in GroupManagerAsyncWrapper call it off the main thread and
 * onGroupSaved on it.
 */
public class GroupSaveCallback {

    /** Told the parent id of a saved group (null for a top-level group). */
    public interface OnGroupSavedListener {
        void onGroupSaved(Long parentGroupId);
    }

    private final Activity activity;
    private final OnGroupSavedListener listener;
    private final SyncServiceHelper syncServiceHelper;

    public GroupSaveCallback(Activity activity, OnGroupSavedListener listener, SyncServiceHelper syncServiceHelper) {
        this.activity = activity;
        this.listener = listener;
        this.syncServiceHelper = syncServiceHelper;
    }

    /** Stores a new group; a group under a shared parent is shared. */
    public void onGroupAdded(GroupDBModel model) {
        Database database = App.getDatabase();
        ConfigWriter writer = new ConfigWriter(database);
        GroupDBModel parent = model.getParentGroupDBModel();
        if (parent != null) {
            model.setParentGroupId(parent.getIdInDatabase());
            if (parent.isShared()) {
                model.setShared(true);
            }
        }
        model.setSshConfigId(writer.writeSsh(null, model.getSshProperties(), model.isShared()));
        model.setTelnetConfigId(writer.writeTelnet(null, model.getTelnetProperties(), model.isShared()));
        ConfigWriter.markUpdated(model);
        database.getGroupAdapter().putItem(model);
    }

    /** Stores the group over its row, keeping the row's config rows and server id; a change of its sharing goes to its contents. */
    public void onGroupUpdated(GroupDBModel model) {
        Database database = App.getDatabase();
        ConfigWriter writer = new ConfigWriter(database);
        GroupDBModel old = database.getGroupAdapter().getItemByLocalId(model.getIdInDatabase());
        Long oldSsh = old != null ? old.getSshConfigId() : null;
        Long oldTelnet = old != null ? old.getTelnetConfigId() : null;
        if (old != null) {
            model.setIdOnServer(old.getIdOnServer());
        }
        GroupDBModel parent = model.getParentGroupDBModel();
        model.setParentGroupId(parent != null ? parent.getIdInDatabase() : null);
        model.setSshConfigId(writer.writeSsh(oldSsh, model.getSshProperties(), model.isShared()));
        model.setTelnetConfigId(writer.writeTelnet(oldTelnet, model.getTelnetProperties(), model.isShared()));
        ConfigWriter.markUpdated(model);
        database.getGroupAdapter().putItem(model);
        if (old != null && old.isShared() != model.isShared()) {
            // what the group holds and what its hosts use follow its sharing
            new SharingHelper().setGroupShared(model, model.isShared());
        }
    }

    public void onGroupSaved(Long parentGroupId) {
        App.getInstance().refreshData();
        if (listener != null) {
            listener.onGroupSaved(parentGroupId);
        }
    }
}
