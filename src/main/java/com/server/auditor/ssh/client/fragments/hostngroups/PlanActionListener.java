/*
 * An ActionListener whose only action is to call openPlans on the fragment given at construction.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

public final class PlanActionListener implements GroupsFragment.ActionListener {
   public PlanActionListener(GroupsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onAction() {
      this.fragment.openPlans();
   }

   private final GroupsFragment fragment;
}
