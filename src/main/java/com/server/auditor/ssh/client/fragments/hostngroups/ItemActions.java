package com.server.auditor.ssh.client.fragments.hostngroups;

/** The row actions of the hosts and groups list. */
public interface ItemActions extends ContextualMenuListener {
}
