/*
 * Base for item kinds that each carry a fixed integer, returned by both getValue and getType. The
 * constructor taking a DefaultConstructorMarker only forwards to the private one, which gives code
 * outside this class a way to reach it.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ItemType {
    private final int value;

    public final int getValue() {
        return this.value;
    }

    public final int getType() {
        return this.value;
    }

    private ItemType(int value) {
        this.value = value;
    }

    public ItemType(int value, DefaultConstructorMarker marker) {
        this(value);
    }
}
