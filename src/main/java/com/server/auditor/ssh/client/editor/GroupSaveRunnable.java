/*
 * Wraps a direct group save as a Runnable so it can be posted or handed on, with the fragment,
 * callback and group fixed at construction.
 */
package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;

/**
 * Runs saveGroupDirectly with the callback and group captured when this was created.
 */
public final class GroupSaveRunnable implements Runnable {
    public GroupSaveRunnable(GroupEditorFragment fragment, 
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
     * Every run repeats the same save with the same captured values.
     */
    public final void run() {
        this.fragment.saveGroupDirectly(this.callback, 
                this.group);
    }

}
