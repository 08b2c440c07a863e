/*
 * List entry that wraps one GroupDBModel and tags it with the group view type taken from
 * HostsGroupsAdapter.Companion. Equality and hashing both follow the wrapped group, so two
 * containers for equal groups are interchangeable as list items, set members or map keys.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import kotlin.jvm.internal.Intrinsics;

public final class GroupContainer extends ItemType {
    private final GroupDBModel group;

    public GroupContainer(GroupDBModel group) {
        super(HostsGroupsAdapter.Companion.getGroupViewType(), null);
        this.group = group;
    }

    public final GroupDBModel getGroup() {
        return this.group;
    }

    @Override
    public boolean equals(Object other) {
        // Equal when it is the same instance, or another GroupContainer whose group Intrinsics.areEqual accepts.
        if (this != other) {
            boolean same;
            check:
            {
                if (other instanceof GroupContainer) {
                    GroupContainer that = (GroupContainer) other;
                    if (Intrinsics.areEqual(this.group, that.group)) {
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
        // Hash is the group's own hash, or 0 for a null group, which matches equals, where two
        // null groups count as equal.
        GroupDBModel group = this.group;
        return group != null ? group.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "GroupContainer(group=" + this.group + ")";
    }
}
