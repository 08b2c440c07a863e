/*
 * Forwards each observed change to GroupsFragment.onBooleanChanged after casting the untyped value
 * to Boolean; any other value type throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import androidx.lifecycle.Observer;

public final class BooleanObserver implements Observer {
   public BooleanObserver(GroupsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onChanged(Object selectionModeRemovingEnabled) {
      this.fragment.onBooleanChanged((Boolean) selectionModeRemovingEnabled);
   }

   private final GroupsFragment fragment;
}
