package com.server.auditor.ssh.client.ssh.terminal.selection.actions;

/** Actions on the terminal's selected text, offered while the view is in copy mode. */
public interface SelectionActionListener {

    void pasteFromClipboard();

    /** {@code length} is the selection's length in characters. */
    void copySelection(int length, CharSequence text);

    void searchGoogle(int length, String text);

    void searchServerFault(int length, String text);
}
