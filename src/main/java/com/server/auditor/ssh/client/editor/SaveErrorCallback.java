/*
 * Passes an error from a host save to onSaveError on the host editor.
 */
package com.server.auditor.ssh.client.editor;

public final class SaveErrorCallback 
        implements com.server.auditor.ssh.client.utils.groups.ErrorCallback {

    private final HostEditorFragment fragment;

    public SaveErrorCallback(HostEditorFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onError(Throwable throwable) {
        this.fragment.onSaveError(throwable);
    }
    
}
