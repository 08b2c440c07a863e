/*
 * View click listener that forwards each clicked view to the owning GroupsFragment's handleClick,
 * so one fragment method serves every view using it.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.View;

public final class FragmentClickListener implements View.OnClickListener {
    private final GroupsFragment fragment;

    public FragmentClickListener(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.handleClick(view);
    }
}
