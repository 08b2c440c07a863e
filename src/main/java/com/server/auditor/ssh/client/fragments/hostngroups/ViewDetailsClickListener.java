/*
 * View click listener that passes each clicked view to the owning GroupsFragment's
 * handleDetailsClick; one instance can serve many views.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;

public final class ViewDetailsClickListener implements View.OnClickListener {
    private final GroupsFragment fragment;

    public ViewDetailsClickListener(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.handleDetailsClick(view);
    }
}
