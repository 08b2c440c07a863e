/*
 * Lets code that expects a Kotlin Function0 run the group editor's repeated-group check later,
 * with the callback and group fixed at construction.
 */
package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

import kotlin.jvm.functions.Function0;

/**
 * Zero-argument Kotlin function that calls checkRepeatingGroup with the captured callback and group and
 * returns its result unchanged.
 */
public final class GroupBindFunction implements Function0 {

    public GroupBindFunction(GroupEditorFragment fragment,
                             GroupSaveCallback callback,
                             GroupDBModel group) {

        this.fragment = fragment;
        this.callback = callback;
        this.group = group;
    }

    private final GroupEditorFragment fragment;
    private final GroupSaveCallback callback;
    private final GroupDBModel group;

    /**
     * Each call runs the check again with the same captured values; nothing is cached between
     * calls.
     */
    public final Object invoke() {
        Object object = fragment.checkRepeatingGroup(callback,
                group);
        
        return object;
    }
    
    
    
}
