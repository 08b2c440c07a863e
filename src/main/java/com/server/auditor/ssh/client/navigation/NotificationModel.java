/*
 * Holds one notification's data as a value object. equals, hashCode and toString each cover every
 * field, so two instances with identical content compare equal.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationModel {
    private final String description;

    /**
     * Has no getter; only equals, hashCode and toString read it.
     */
    private final int id;

    private final String time;

    private final String title;

    private final String type;


    public NotificationModel(int id, String title, String description, String time, boolean showed, String type) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.time = time;
        this.showed = showed;
        this.type = type;
    }

    public final String getDescription() {
        return this.description;
    }

    public final boolean isShowed() {
        return this.showed;
    }

    /**
     * Not final, but this class assigns it only in the constructor.
     */
    private boolean showed;

    public final String getTime() {
        return this.time;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    /**
     * Identity returns true at once. Otherwise only another NotificationModel with the same id and
     * flag, and with strings equal under null-tolerant comparison, matches.
     */
    @Override
    public boolean equals(Object that) {
        if (this != that) {
            if (that instanceof NotificationModel) {
                NotificationModel ot = (NotificationModel) that;
                if (this.id == ot.id && Intrinsics.areEqual(this.title, ot.title) && Intrinsics.areEqual(this.description, ot.description) && Intrinsics.areEqual(this.time, ot.time) && this.showed == ot.showed && Intrinsics.areEqual(this.type, ot.type)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in order with multiplier 31; a null string adds 0 and showed adds 1 or 0.
     * Example: id 2, all strings null and showed true gives 57258333.
     */
    @Override
    public int hashCode() {
        int result = this.id;
        String variable = this.title;
        result = (result * 31) + ((variable != null) ? variable.hashCode() : 0);
        variable = this.description;
        result = (result * 31) + ((variable != null) ? variable.hashCode() : 0);
        variable = this.time;
        result = (result * 31) + ((variable != null) ? variable.hashCode() : 0);
        int showedHash = this.showed ? 1 : 0;
        result = (result * 31) + showedHash;
        variable = this.type;
        return result * 31 + ((variable != null) ? variable.hashCode() : 0);
    }

    @Override
    public String toString() {
        return ("NotificationModel(id=" + this.id + ", title=" + this.title + ", description=" + this.description + ", time=" + this.time + ", showed=" + this.showed + ", type=" + this.type + ")");
    }
}
