/*
 * Sorts hosts alphabetically by their shown name, ignoring letter case.
 */
package com.server.auditor.ssh.client.adapters.common;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

/** Hosts by their shown name, ignoring case. */
public class NameHostComparator implements Comparator<Host> {
    @Override
    public int compare(Host a, Host b) {
        // String.valueOf turns a null header into "null" instead of throwing.
        return String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(a.getHeaderText()), String.valueOf(b.getHeaderText()));
    }
}
