/*
 * Immutable holder for a syncing flag, a dot type string and a list of in-app messages, with value
 * equality over all three fields. equals and hashCode compare null-safely, so two containers with
 * a null dotType and equal lists are equal.
 */
package com.server.auditor.ssh.client.navigation;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class InAppMessageContainer {
    private final String dotType;
    /**
     * The list reference is stored and returned without copying, so changes the caller makes to it
     * show through.
     */
    private final List<InAppMessageModel> inAppMessages;
    private final boolean isSyncing;

    public InAppMessageContainer(boolean isSyncing, String dotType, List<InAppMessageModel> inAppMessages) {
        this.isSyncing = isSyncing;
        this.dotType = dotType;
        this.inAppMessages = inAppMessages;
    }

    public final String getDotType() {
        return this.dotType;
    }

    public final List<InAppMessageModel> getInAppMessages() {
        return this.inAppMessages;
    }

    public final boolean isSyncingState() {
        return this.isSyncing;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof InAppMessageContainer) {
                InAppMessageContainer inAppMessageContainer = (InAppMessageContainer) obj;
                if (this.isSyncing != inAppMessageContainer.isSyncing || !Intrinsics.areEqual(this.dotType, inAppMessageContainer.dotType) || !Intrinsics.areEqual(this.inAppMessages, inAppMessageContainer.inAppMessages)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Each field is folded in as hash * 31 + field hash. For isSyncing true with both
        // references null, the result is (1*31 + 0)*31 + 0 = 961.
        int syncingHash = (this.isSyncing ? 1 : 0) * 31;
        String str = this.dotType;
        int hashCode = (syncingHash + (str != null ? str.hashCode() : 0)) * 31;
        List<InAppMessageModel> list = this.inAppMessages;
        return hashCode + (list != null ? list.hashCode() : 0);
    }

    public String toString() {
        return "InAppMessageContainer(isSyncing=" + this.isSyncing + ", dotType=" + this.dotType + ", inAppMessages=" + this.inAppMessages + ")";
    }
}
