package com.server.auditor.ssh.client.utils.groups;

/** Receives the local id of a saved host. */
public interface IdCallback {
    void onId(long id);
}
