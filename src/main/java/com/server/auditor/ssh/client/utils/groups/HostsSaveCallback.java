package com.server.auditor.ssh.client.utils.groups;

/** Receives the ids of chain hosts that keep hosts from being moved as asked. */
public interface HostsSaveCallback {
    void onIdsSelected(Long[] ids);
}
