package com.server.auditor.ssh.client.utils;

/** How the hosts list is sorted (preference hosts_sort_type). */
public enum SortType {
    ByName,
    ByDate
}
