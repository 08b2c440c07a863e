package com.server.auditor.ssh.client.fragments.hostngroups.touch;

/** A host row (it can be dragged onto a group). */
public interface HostTouchTarget {
}
