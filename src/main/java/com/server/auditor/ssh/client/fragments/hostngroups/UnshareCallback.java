/*
 * Reacts to the outcome of unsharing a group. On success it logs the group's server id, shows a
 * short toast, navigates the fragment to its root group and refreshes app data. On error it shows
 * an alert with the given message and a single OK button.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.app.AlertDialog;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

class UnshareCallback implements GroupUnshareRequest.ErrorCallback {
   UnshareCallback(GroupsFragment fragment, GroupDBModel group) {
      this.fragment = fragment;
      this.group = group;
   }

   @Override
   public void onSuccess(GroupDataSet dataSet) {
      Analytics.getInstance().logGroupUnshared(this.group.getIdOnServer());
      Toast.makeText(this.fragment.getContext(), "You have unshared the group", Toast.LENGTH_SHORT).show();
      this.fragment.openGroup(this.fragment.getRootGroup());
      App.getInstance().refreshData();
   }

   @Override
   public void onError(String msg) {
      (new AlertDialog.Builder(this.fragment.getContext())).setMessage(msg).setTitle(R.string.unsharing_failed_dialog_title).setPositiveButton(android.R.string.ok, null).show();
   }

   final GroupsFragment fragment;
   final GroupDBModel group;
}
