/*
 * Mutable holder for one member's email and failed flag. equals, hashCode and toString all use
 * both fields, so equal items hash alike.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MemberItem {
    /**
     * Both fields are mutable, so changing an item while it sits in a hash-based collection
     * changes its hash and breaks lookups.
     */
    private boolean failed;
    private String email;

    public MemberItem() {
        // Mask 3 sets both bits, so this gives failed false and an empty email.
        this(false, null, 3, null);
    }

    public MemberItem(boolean z, String str) {
        this.failed = z;
        this.email = str;
    }

    // Bits of the mask mark the arguments that take their default values
    public MemberItem(boolean z, String str, int i, DefaultConstructorMarker marker) {
        // Bit 1 replaces the flag with false and bit 2 replaces the email with an empty string.
        // For example, mask 2 keeps the given flag and replaces only the email.
        this((i & 1) != 0 ? false : z, (i & 2) != 0 ? "" : str);
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String str) {
        this.email = str;
    }

    public final void setFailed(boolean z) {
        this.failed = z;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof MemberItem) && this.failed == ((MemberItem) obj).failed) {
            if (Intrinsics.areEqual((Object) this.email, (Object) ((MemberItem) obj).email)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The flag contributes 31 or 0, and a null email adds 0. For example, a failed item with a
        // null email hashes to 31.
        int i = (this.failed ? 1 : 0) * 31;
        String str = this.email;
        return i + (str != null ? str.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MemberItem(isFailed=");
        sb.append(this.failed);
        sb.append(", email=");
        sb.append(this.email);
        sb.append(")");
        return sb.toString();
    }
}
