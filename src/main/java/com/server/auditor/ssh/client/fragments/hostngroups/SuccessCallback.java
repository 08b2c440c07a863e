/*
 * Success listener that reports a finished move to its GroupMoveHandler through onMoveSucceeded,
 * passing the SelectGroupFragment captured at construction.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.utils.groups.SuccessListener;

public final class SuccessCallback implements SuccessListener {
    private final GroupsFragment.GroupMoveHandler handler;
    private final SelectGroupFragment fragment;

    @Override
    public final void onSuccess() {
        this.handler.onMoveSucceeded(this.fragment);
    }

    public SuccessCallback(GroupsFragment.GroupMoveHandler handler, SelectGroupFragment fragment) {
        this.handler = handler;
        this.fragment = fragment;
    }
}
