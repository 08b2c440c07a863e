package com.server.auditor.ssh.client.fragments.hostngroups.touch;

/** A group row that grows while something is dragged over it. */
public interface GroupTouchTarget {
    void onScaleChanged(float scale);
}
