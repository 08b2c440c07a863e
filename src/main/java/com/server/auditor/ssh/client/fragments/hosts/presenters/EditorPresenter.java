/*
 * Subclass of the controllers EditorPresenter with the same constructor and no changes, under the
 * name that GroupEditorPresenter in this package extends.
 */
package com.server.auditor.ssh.client.fragments.hosts.presenters;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

/** The SSH section controller under the name the group editor uses. */
public class EditorPresenter extends com.server.auditor.ssh.client.fragments.hostngroups.controllers.EditorPresenter {
    public EditorPresenter(Activity activity, FragmentManager fragmentManager, GroupDBModel parentGroup, View view) {
        super(activity, fragmentManager, parentGroup, view);
    }
}
