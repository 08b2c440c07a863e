/*
 * Click listener for the SSH and Telnet section headers that passes the tapped view to
 * onHeadClicked, which picks the section by view id.
 */
package com.server.auditor.ssh.client.editor;

import android.view.View;

public final class HeadClickListener implements View.OnClickListener {
    
    private final HostEditorBaseFragment fragment;

    public HeadClickListener(HostEditorBaseFragment fragment) {
        this.fragment = fragment;
    }

    public final void onClick(View view) {
        this.fragment.onHeadClicked(view);
    }
    
}
