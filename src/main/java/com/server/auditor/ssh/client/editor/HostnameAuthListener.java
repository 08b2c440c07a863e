/*
 * Forwards hostname state changes to applyAuthState on the host editor unchanged: whether the host
 * was reached over SSH, and the password.
 */
package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;

public final class HostnameAuthListener implements HostnameEditorLayout.HostnameStateListener {
    
    private final HostEditorFragment fragment;

    public HostnameAuthListener(HostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onHostnameStateChanged(boolean connectedViaSsh, String pass) {
        fragment.applyAuthState(connectedViaSsh, pass);
    }


}
