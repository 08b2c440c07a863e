/*
 * Holds two listener interfaces for list selection: each is told a selected item's position, or
 * that the selection was cleared.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

/** Selection events of the hosts and groups list. */
public final class SelectionListeners {
    private SelectionListeners() {
    }

    public interface AdapterSelection {
        void onItemSelected(int position);

        void onSelectionCleared();
    }

    public interface SelectionListener {
        void onItemSelected(int position);

        void onSelectionCleared();
    }
}
