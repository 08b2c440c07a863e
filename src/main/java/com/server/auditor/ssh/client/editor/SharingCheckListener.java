/*
 * Forwards changes of the sharing checkbox to onSharingChanged, which copies the checked state
 * into the host save request's shared flag.
 */
package com.server.auditor.ssh.client.editor;

import android.widget.CompoundButton;

public final class SharingCheckListener 
        implements CompoundButton.OnCheckedChangeListener {
    
    private final HostEditorBaseFragment fragment;

    public SharingCheckListener(HostEditorBaseFragment fragment) {
        this.fragment = fragment;
    }

    public final void onCheckedChanged(CompoundButton button, boolean b) {
        this.fragment.onSharingChanged(button, b);
    }


}
