/*
 * Adapter that turns each ActionListener callback into a call to handleAction on the
 * GroupsFragment it holds.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.utils.actions.callbacks.ActionListener;

public final class ActionCallback implements ActionListener {
    private final GroupsFragment presenter;

    @Override
    public final void onAction() {
        this.presenter.handleAction();
    }

    public ActionCallback(GroupsFragment presenter) {
        this.presenter = presenter;
    }
}
