/*
 * Keeps the selected hosts, the selected groups and the dialog helper from the moment a
 * multi-selection dialog is built until a button is pressed. It then hands all of them, with the
 * dialog and the button index, to GroupsFragment.onMultiSelectClick.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.utils.mergeissue.AlertDialogBuilderHelper;

import java.util.List;

public final class MultiSelectDialogListener implements DialogInterface.OnClickListener {
   public MultiSelectDialogListener(GroupsFragment fragment, List selectedHosts, List selectedGroups, AlertDialogBuilderHelper callback) {
      this.fragment = fragment;
      this.selectedHosts = selectedHosts;
      this.selectedGroups = selectedGroups;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.fragment.onMultiSelectClick(this.selectedHosts, this.selectedGroups, this.callback, dialog, which);
   }

   private final GroupsFragment fragment;
   private final List selectedHosts;
   private final List selectedGroups;
   private final AlertDialogBuilderHelper callback;
}
