package com.server.auditor.ssh.client.editor;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

/**
 * Captures the save callback and group so a dialog button press reaches onSaveConfirmed
 * together with the dialog and the pressed button.
 */
public final class GroupDialogClickListener 
        implements DialogInterface.OnClickListener {
    
    private final GroupEditorFragment fragment;
    private final GroupSaveCallback callback;
    private final GroupDBModel group;

    public GroupDialogClickListener(GroupEditorFragment fragment, 
                                    GroupSaveCallback callback, 
                                    GroupDBModel group) {
        
        this.fragment = fragment;
        this.callback = callback;
        this.group = group;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.fragment.onSaveConfirmed(this.callback, 
                this.group, 
                dialog, 
                which);
    }

}
