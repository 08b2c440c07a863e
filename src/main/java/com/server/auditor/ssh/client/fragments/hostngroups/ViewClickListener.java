/*
 * Forwards every click on the view it is attached to, together with that view, to
 * GroupsFragment.onViewClick.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
   public ViewClickListener(GroupsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View it) {
      this.fragment.onViewClick(it);
   }

   private final GroupsFragment fragment;
}
