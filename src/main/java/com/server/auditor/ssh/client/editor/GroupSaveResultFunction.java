package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import kotlin.jvm.functions.Function1;

/**
 * One-argument Kotlin function for the save result. The argument must be a Boolean, otherwise the
 * cast throws before onCyclesChecked runs.
 */
public final class GroupSaveResultFunction implements Function1 {
    public GroupSaveResultFunction(GroupEditorFragment fragment, 
                                   GroupSaveCallback callback, 
                                   GroupDBModel group) {

        this.fragment = fragment;
        this.callback = callback;
        this.group = group;
    }

    private final GroupEditorFragment fragment;
    private final GroupSaveCallback callback;
    private final GroupDBModel group;

    public final Object invoke(Object p1) {
        Object object = this.fragment.onCyclesChecked(this.callback,
                this.group, 
                (Boolean)p1);
        
        return object;
    }
    
}
