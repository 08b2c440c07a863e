package com.server.auditor.ssh.client.adapters.common;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

/** Groups in the order they were added, newest first. */
public class DateGroupComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel a, GroupDBModel b) {
        return Long.compare(b.getIdInDatabase(), a.getIdInDatabase());
    }
}
