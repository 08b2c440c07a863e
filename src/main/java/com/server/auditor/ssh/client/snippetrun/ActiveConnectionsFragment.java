package com.server.auditor.ssh.client.snippetrun;

import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

/**
 * The open terminal sessions, as the main screen shows them (its terminals section and its bottom
 * panel); a tap brings the session's terminal to the front.
 */
public class ActiveConnectionsFragment extends BaseSnippetFragment {

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        if (position != RecyclerView.NO_POSITION && connectionItems.get(position).connection != null) {
            TerminalConnectionManager.openActiveTerminalSession(requireActivity(),
                    (int) connectionItems.get(position).connection.getId());
        }
    }
}
