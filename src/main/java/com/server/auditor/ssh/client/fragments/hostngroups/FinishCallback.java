/*
 * Adapts GroupsFragment.FinishListener to the fragment's static handleFinished, passing along the
 * fragment captured at construction.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

public final class FinishCallback implements GroupsFragment.FinishListener {
    private final GroupsFragment fragment;

    public FinishCallback(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFinished() {
        GroupsFragment.handleFinished(fragment);
    }
}
