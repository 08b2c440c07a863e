/*
 * Binds one GroupDBModel to a dialog click listener, so that any pressed button makes
 * GroupsFragment.onGroupDialogClick receive that group along with the dialog and the button index.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public final class GroupDialogListener implements DialogInterface.OnClickListener {
   public GroupDialogListener(GroupsFragment fragment, GroupDBModel group) {
      this.fragment = fragment;
      this.group = group;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.fragment.onGroupDialogClick(this.group, dialog, which);
   }

   private final GroupsFragment fragment;
   private final GroupDBModel group;
}
