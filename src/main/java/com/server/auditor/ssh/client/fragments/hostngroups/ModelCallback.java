/*
 * Receives a GroupDBModel once a group load completes and passes it, with the fragment captured at
 * construction, to the static GroupsFragment.handleModelChanged.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupLoadCallback;

public final class ModelCallback implements GroupLoadCallback {
   public ModelCallback(GroupsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onGroupLoaded(GroupDBModel it) {
      GroupsFragment.handleModelChanged(this.fragment, it);
   }

   private final GroupsFragment fragment;
}
