/*
 * Single checked-change listener shared by the SSH and Telnet section checkboxes; it holds both
 * section titles so onSectionToggled can restyle whichever one matches the button's id.
 */
package com.server.auditor.ssh.client.editor;

import android.widget.CompoundButton;
import android.widget.TextView;

public final class WidgetBooleanObserver 
        implements CompoundButton.OnCheckedChangeListener {
    
    private final HostEditorBaseFragment widget;

    public WidgetBooleanObserver(HostEditorBaseFragment widget, 
                                 TextView sshTitle, 
                                 TextView telnetTitle) {

        this.widget = widget;
        this.sshTitle = sshTitle;
        this.telnetTitle = telnetTitle;
    }

    private final TextView sshTitle;
    private final TextView telnetTitle;
    

    /**
     * b is the new checked state and becomes the expanded flag of the matching section.
     */
    public final void onCheckedChanged(CompoundButton compoundButton, 
                                       boolean b) {
        
        widget.onSectionToggled(sshTitle, 
                telnetTitle, 
                compoundButton, 
                b);
    }

}
