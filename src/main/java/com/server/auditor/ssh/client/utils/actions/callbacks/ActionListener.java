package com.server.auditor.ssh.client.utils.actions.callbacks;

/**
 * Told when an action on the selected items of a list has been done.
 */
public interface ActionListener {
    void onAction();
}
