package com.server.auditor.ssh.client.fragments.hosts.presenters;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

/** The SSH section of the group editor: the settings the group's hosts take unless they set their own. */
public class GroupEditorPresenter extends EditorPresenter {
    public GroupEditorPresenter(Activity activity, FragmentManager fragmentManager, GroupDBModel parentGroup, View view) {
        super(activity, fragmentManager, parentGroup, view);
    }
}
