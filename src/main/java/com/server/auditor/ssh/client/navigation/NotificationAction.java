/*
 * Immutable value that pairs an integer id with an action string; equality, hash code and text
 * form all use both fields.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationAction {
    private final String action;
    private final int id;

    public NotificationAction(int i, String str) {
        this.id = i;
        this.action = str;
    }

    public final String getAction() {
        return this.action;
    }

    public final int getId() {
        return this.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Equal only to another NotificationAction with the same id and an equal action;
            // areEqual treats two null actions as equal.
            return (obj instanceof NotificationAction) && this.id == ((NotificationAction) obj).id && Intrinsics.areEqual((Object) this.action, (Object) ((NotificationAction) obj).action);
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash;
        // Example: id 2 with a null action gives 2*31 + 0 = 62; equal ids and actions always give
        // equal hashes, which keeps this consistent with equals.
        int i = this.id * 31;
        String str2 = this.action;
        if (str2 != null) {
            hash = str2.hashCode();
        } else {
            hash = 0;
        }
        return i + hash;
    }

    @Override
    public String toString() {
        return "NotificationAction(id=" + this.id + ", action=" + this.action + ")";
    }
}
