/*
 * List entry holding a section header's text, built with type -1 instead of the adapter's group or
 * host type. Equality and hashing follow the header string, so two containers with the same text
 * are equal and share a hash; a null header hashes to 0.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderContainer extends ItemType {
    private final String header;

    public HeaderContainer(String header) {
        // -1 goes into the same constructor slot where group and host containers pass their
        // adapter view types.
        super(-1, null);
        this.header = header;
    }

    public final String getHeader() {
        return this.header;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when it is the same instance, or another HeaderContainer whose header Intrinsics.areEqual
        // accepts.
        if (this != other) {
            boolean same;
            check:
            {
                if (other instanceof HeaderContainer) {
                    HeaderContainer that = (HeaderContainer) other;
                    if (Intrinsics.areEqual(this.header, that.header)) {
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
        String header = this.header;
        return header != null ? header.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "HeaderContainer(header=" + this.header + ")";
    }
}
