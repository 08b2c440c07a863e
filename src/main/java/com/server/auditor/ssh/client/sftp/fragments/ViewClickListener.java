package com.server.auditor.ssh.client.sftp.fragments;

import android.view.View;

/**
 * Forwards every view click to the owner, which tells the views apart itself.
 */
public final class ViewClickListener implements View.OnClickListener {
    private final SftpListOwner owner;

    public ViewClickListener(SftpListOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.onViewClick(view);
    }
}
