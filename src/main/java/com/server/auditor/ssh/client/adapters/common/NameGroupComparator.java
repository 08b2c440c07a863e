/*
 * Sorts groups alphabetically by title, ignoring letter case.
 */
package com.server.auditor.ssh.client.adapters.common;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

/** Groups by title, ignoring case. */
public class NameGroupComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel a, GroupDBModel b) {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getTitle()), String.valueOf(b.getTitle()));
    }
}
