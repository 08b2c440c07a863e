/*
 * Click listener for one password lock button. It carries the button, its password field and the
 * request code for the passcode check, and sends them with the clicked view to onPassLockClicked.
 */
package com.server.auditor.ssh.client.editor;

import android.view.View;
import android.widget.ToggleButton;

import com.rengwuxian.materialedittext.MaterialEditText;

public final class PassLockClickListener implements View.OnClickListener {
    
    private final HostEditorBaseFragment fragment;
    private final ToggleButton passLockButton;
    /**
     * 100 for the SSH button and 110 for Telnet, as bound in HostEditorBaseFragment;
     * onActivityResult uses it to pick which password to reveal.
     */
    private final int requestCode;
    private final MaterialEditText passwordEditText;

    public PassLockClickListener(HostEditorBaseFragment fragment, 
                                 ToggleButton passLockButton, 
                                 int requestCode, 
                                 MaterialEditText passwordEditText) {
        
        this.fragment = fragment;
        this.passLockButton = passLockButton;
        this.requestCode = requestCode;
        this.passwordEditText = passwordEditText;
    }

    public final void onClick(View view) {
        this.fragment.onPassLockClicked(this.passLockButton, 
                this.requestCode, 
                this.passwordEditText, 
                view);
    }
    
}
