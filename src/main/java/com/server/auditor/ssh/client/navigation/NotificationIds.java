/*
 * Holds a list of integer ids in the JSON shape that Gson reads and writes for the stored action
 * ids. Equality and hashing follow the list contents.
 */
package com.server.auditor.ssh.client.navigation;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationIds {

    private final ArrayList<Integer> ids;

    public NotificationIds(ArrayList<Integer> list) {
        this.ids = list;
    }

    public final ArrayList<Integer> getIds() {
        return this.ids;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when they are the same object, or when their lists are both null
        // or equal element by element.
        if (this != obj) {
            if (obj instanceof NotificationIds) {
                NotificationIds other = (NotificationIds) obj;
                if (Intrinsics.areEqual(this.ids, other.ids)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // A null list hashes to 0; otherwise the list's own hash is used, which matches equals.
        ArrayList<Integer> list = this.ids;
        int hash;
        if (list != null) {
            hash = list.hashCode();
        } else {
            hash = 0;
        }

        return hash;
    }

    @Override
    public String toString() {
        return "NotificationIds(list=" + this.ids + ")";
    }
}
