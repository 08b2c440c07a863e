/*
 * Listener for the hostname editor that hands the connection the user selected to
 * bindConnectionData on the host editor, so the form can be filled from it.
 */
package com.server.auditor.ssh.client.editor;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;

public final class HostnameConnectionListener 
        implements HostnameEditorLayout.OnConnectionSelectedListener {
    
    private final HostEditorFragment fragment;

    public HostnameConnectionListener(HostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onConnectionSelected(Connection connection) {
        this.fragment.bindConnectionData(connection);
    }
    

}
