package com.server.auditor.ssh.client.utils.actions.callbacks;

public interface ActionListener {
    void onAction();
}
