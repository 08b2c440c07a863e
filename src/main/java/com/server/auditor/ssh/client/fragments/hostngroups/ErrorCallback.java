/*
 * Error listener that hands each reported Throwable to onMoveError of the
 * GroupsFragment.GroupMoveHandler it was built with.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.utils.groups.ErrorListener;

public final class ErrorCallback implements ErrorListener {
    private final GroupsFragment.GroupMoveHandler handler;

    public ErrorCallback(GroupsFragment.GroupMoveHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onError(Throwable errorCode) {
        this.handler.onMoveError(errorCode);
    }
}
