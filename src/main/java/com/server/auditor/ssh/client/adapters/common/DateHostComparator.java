package com.server.auditor.ssh.client.adapters.common;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

/** Hosts in the order they were added, newest first. */
public class DateHostComparator implements Comparator<Host> {
    @Override
    public int compare(Host a, Host b) {
        return Long.compare(b.getId(), a.getId());
    }
}
