/*
 * Observes a LiveData value and passes each change, cast to Boolean, to the fragment's static
 * onSyncInProgressChanged together with the fragment it was built for.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import androidx.lifecycle.Observer;

public final class BooleanObserver implements Observer {
    private final UserProfileFragment fragment;

    public BooleanObserver(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        UserProfileFragment.onSyncInProgressChanged(this.fragment, (Boolean) obj);
    }
}
