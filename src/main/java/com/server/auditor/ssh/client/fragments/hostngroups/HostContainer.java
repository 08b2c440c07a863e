/*
 * List entry that wraps one Host and tags it with the host view type from
 * HostsGroupsAdapter.Companion. equals and hashCode both follow the wrapped host, so containers of
 * equal hosts match as list items, set members or map keys.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.models.Host;

import kotlin.jvm.internal.Intrinsics;

public final class HostContainer extends ItemType {
    private final Host host;

    public HostContainer(Host host) {
        super(HostsGroupsAdapter.Companion.getHostViewType(), null);
        this.host = host;
    }

    public final Host getHost() {
        return this.host;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when it is the same instance, or another HostContainer whose host Intrinsics.areEqual accepts.
        if (this != other) {
            boolean same;
            check:
            {
                if (other instanceof HostContainer) {
                    HostContainer that = (HostContainer) other;
                    if (Intrinsics.areEqual(this.host, that.host)) {
                        same = true;
                        break check;
                    }
                }

                same = false;
            }

            if (!same) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the host's own hash, or 0 when host is null, keeping it consistent with equals.
        Host host = this.host;
        return host != null ? host.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "HostContainer(host=" + this.host + ")";
    }
}
