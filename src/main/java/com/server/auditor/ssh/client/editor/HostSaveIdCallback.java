package com.server.auditor.ssh.client.editor;

/**
 * Passes the id from a completed host save to closeScreen.
 */
public final class HostSaveIdCallback 
        implements com.server.auditor.ssh.client.utils.groups.IdCallback {

    private final HostEditorFragment fragment;

    public HostSaveIdCallback(HostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onId(long id) {
        this.fragment.closeScreen(id);
    }
    
}
