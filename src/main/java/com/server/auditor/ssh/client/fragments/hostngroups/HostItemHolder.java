package com.server.auditor.ssh.client.fragments.hostngroups;

/** A row that can show itself checked (flipped) or not. */
public interface HostItemHolder {
    void onFlip(boolean flipped, long duration);

    default void updateSelection(boolean selected, long duration) {
        onFlip(selected, duration);
    }
}
