package com.server.auditor.ssh.client.fragments.snippets;

/**
 * Hears the open-connections picker: a selection began, or the picker is done.
 */
public interface TargetSelectionListener {
    void onSelectionStarted();

    void onDismiss();
}
