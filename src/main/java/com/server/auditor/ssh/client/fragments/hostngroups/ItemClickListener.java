/*
 * Wraps a GroupsFragment.ActionListener as a view click listener; each click calls the fragment's
 * handleAction with that action and the clicked view.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
   public ItemClickListener(GroupsFragment fragment, GroupsFragment.ActionListener action) {
      this.fragment = fragment;
      this.action = action;
   }

   @Override
   public final void onClick(View it) {
      this.fragment.handleAction(this.action, it);
   }

   private final GroupsFragment fragment;
   private final GroupsFragment.ActionListener action;
}
