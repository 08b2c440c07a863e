/*
 * Routes a delete-confirmation dialog click to GroupsFragment.onConfirmDelete. It passes the
 * hosts, the group, the group list and the dialog helper captured when the listener was built,
 * together with the dialog and the button index.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.mergeissue.AlertDialogBuilderHelper;

import java.util.List;

public final class ConfirmDeleteListener implements DialogInterface.OnClickListener {
   public ConfirmDeleteListener(GroupsFragment fragment, List hosts, GroupDBModel group, List groups, AlertDialogBuilderHelper callback) {
      this.fragment = fragment;
      this.hosts = hosts;
      this.group = group;
      this.groups = groups;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The fragment decides what the button index means; this class only holds the captured
      // arguments until the click arrives.
      this.fragment.onConfirmDelete(this.hosts, this.group, this.groups, this.callback, dialog, which);
   }

   private final GroupsFragment fragment;
   private final List hosts;
   private final GroupDBModel group;
   private final List groups;
   private final AlertDialogBuilderHelper callback;
}
