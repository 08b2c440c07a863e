/*
 * Dispatches lifecycle events to the holder's annotated methods. ON_RESUME calls
 * updateNavHeaderState with the owner, ON_DESTROY calls destroyNavHeaderState, and ON_ANY passes
 * and all other events do nothing. When a MethodCallsLogger is given, a call runs only if the
 * logger approves it.
 */
package com.server.auditor.ssh.client.adapters.common;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SyncPanelViewHolder_LifecycleAdapter implements GeneratedAdapter {
  final SyncPanelViewHolder holder;

  SyncPanelViewHolder_LifecycleAdapter(SyncPanelViewHolder holder) {
    this.holder = holder;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("updateNavHeaderState", 2)) {
        holder.updateNavHeaderState(owner);
      }
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("destroyNavHeaderState", 1)) {
        holder.destroyNavHeaderState();
      }
      return;
    }
  }
}
