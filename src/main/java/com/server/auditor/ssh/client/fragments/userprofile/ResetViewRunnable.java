/*
 * A Runnable that calls the fragment's static enableView on the view it was given, so that call
 * can be handed to anything that runs a Runnable.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class ResetViewRunnable implements Runnable {
    private final View view;

    public ResetViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public final void run() {
        UserProfileFragment.enableView(this.view);
    }
}
