/*
 * Passes every error reported through ErrorCallback unchanged to the GroupsFragment given at
 * construction, by calling its handleError.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.utils.groups.ErrorCallback;

/**
 * Routes reported errors to the fragment.
 */
public final class GroupsFragmentErrorCallback implements ErrorCallback {
    private final GroupsFragment fragment;

    /**
     * The fragment must not be null, or onError throws a NullPointerException.
     */
    public GroupsFragmentErrorCallback(GroupsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onError(Throwable error) {
        fragment.handleError(error);
    }
}
