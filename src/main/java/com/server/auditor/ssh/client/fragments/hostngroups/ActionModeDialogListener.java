/*
 * Adapts a dialog button click into a call on the owning GroupsFragment. The group list and action
 * mode are captured at construction, so the fragment receives them along with the dialog and the
 * clicked button index.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import androidx.appcompat.view.ActionMode;

import java.util.List;

public final class ActionModeDialogListener implements DialogInterface.OnClickListener {
   public ActionModeDialogListener(GroupsFragment fragment, List groups, ActionMode actionMode) {
      this.fragment = fragment;
      this.groups = groups;
      this.actionMode = actionMode;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.fragment.onActionModeDialogClick(this.groups, this.actionMode, dialog, which);
   }

   private final GroupsFragment fragment;
   private final List groups;
   private final ActionMode actionMode;
}
