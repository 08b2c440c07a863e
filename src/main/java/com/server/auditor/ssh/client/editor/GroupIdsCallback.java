package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import kotlin.jvm.functions.Function1;

/**
 * One-argument Kotlin function. The argument must be a Long[] of group ids, otherwise the cast
 * throws before launchSharing runs.
 */
public final class GroupIdsCallback implements Function1 {
    public GroupIdsCallback(GroupEditorFragment fragment, 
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
        Object object = fragment.launchSharing(callback, 
                group, 
                (Long[])p1);
        
        return object;
    }
    
}
