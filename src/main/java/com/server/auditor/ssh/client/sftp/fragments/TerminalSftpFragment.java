/*
 * Runs the SFTP file browser as a tab inside the terminal screen, with left and right panels
 * inherited from SftpFragment. While started, it listens on the shared event bus for permission
 * results. It announces the tab once per instance. When a snippet is chosen for a panel, it clones
 * that panel's connection, or the live terminal connection for the same host, and turns the clone
 * into an SFTP edit session. That session is started in the terminal, and editSessionStarted
 * records that it was launched.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.SftpTabOpenedEvent;
import com.server.auditor.ssh.client.ssh.terminal.panel.TerminalSftpPanel;
import com.server.auditor.ssh.client.utils.BusProvider;

import org.greenrobot.eventbus.Subscribe;

public class TerminalSftpFragment extends SftpFragment implements TerminalSftpPanel {

    /**
     * Guards the one-time tab-opened announcement; it is per fragment instance, so a new instance
     * announces again.
     */
    private boolean firstStart = true;

    /**
     * Feeds bus-delivered permission results into the fragment's normal permission handling.
     * Events arrive only between the register call in onStart and the unregister call in onStop.
     */
    @Subscribe
    public void onPermissionResult(PermissionResultEvent event) {
        onRequestPermissionsResult(event.getRequestCode(), event.getPermissions(), event.getGrantResults());
    }

    @Override
    protected boolean isTerminalMode() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation; onSnippetChosen sets it true once it launches an edit session.
        editSessionStarted = false;
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
        // The enclosing activity's tab strip is shown on each start, so it is visible again after
        // coming back to this tab.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        if (firstStart) {
            firstStart = false;
            BusProvider.getInstance().post(new SftpTabOpenedEvent());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSessionsChanged() {
        leftPanel.refresh();
        rightPanel.refresh();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onSnippetChosen(String snippet, int page) {
        // Page 0 picks the left panel and page 1 the right. Any other page keeps whatever
        // currentSession already held, so that field must be set before an out-of-range page
        // arrives.
        switch (page) {
            case 0:
                currentSession = leftSession;
                break;
            case 1:
                currentSession = rightSession;
                break;
            default:
                break;
        }
        final Connection initial = currentSession.getConnection();
        ActiveConnection active = null;
        // Prefers a running terminal connection whose host id matches the panel connection's id. A
        // null host id never matches, and the first match wins.
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveTerminalConnection()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(initial.getId())) {
                active = activeConnection;
                break;
            }
        }
        Connection targetConnection;
        // Either way a clone is changed below, so the panel's own connection or the live terminal
        // connection is not altered.
        if (active != null) {
            targetConnection = active.cloneConnection();
        } else {
            targetConnection = initial.cloneConnection();
        }
        // The snippet is wrapped with id -1L as the startup snippet, but only when the clone has
        // SSH properties. The SFTP command and edit flags are set regardless.
        final SnippetItem item = new SnippetItem(snippet, -1L);
        if (targetConnection.getSshProperties() != null) {
            targetConnection.getSshProperties().setStartupSnippet(item);
        }
        // For example, "vi /tmp/a.txt; exit" becomes the SFTP command "vi a.txt", so the edit
        // session names only the file.
        targetConnection.setSftpCommand(extractSftpCommand(snippet));
        targetConnection.setSftpEdit(true);
        targetConnection.setQuickSftpEdit(true);
        editSessionStarted = true;
        TerminalConnectionManager.startTerminalSession(getActivity(), targetConnection);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        ViewPager viewPager = this.viewPager;
        // Reports false until the view pager exists, so the parent will not hand horizontal swipes
        // to a pager that is not there.
        return viewPager != null && viewPager.canScrollHorizontally(direction);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem closeAllSessions = menu.findItem(R.id.close_all_sftp);
        // The close-all-sessions item from the parent menu is hidden in terminal mode.
        closeAllSessions.setVisible(false);
    }

    /**
     * The command must contain a space followed by a path. Example: "vi /tmp/a.txt; exit" becomes
     * "vi a.txt", and "vi '/tmp/my notes.txt'; exit" becomes "vi my notes.txt".
     */
    private String extractSftpCommand(String command) {
        // Split limit 2 keeps every space after the first inside the path. "vi '/tmp/my
        // notes.txt'" gives "vi" and "'/tmp/my notes.txt'".
        String[] chunk = command.replace("; exit", "").split(" ", 2);

        String prefix = chunk[0];
        // A quoted path drops its first and last character and turns each '\'' back into a quote.
        // "'/tmp/it'\''s.txt'" becomes /tmp/it's.txt.
        String path = chunk[1].startsWith("'")
                ? chunk[1].substring(1, chunk[1].length() - 1).replace("'\\''", "'") : chunk[1];
        // Only the text after the last slash is kept: "/tmp/it's.txt" splits into "", "tmp" and
        // "it's.txt", and the last piece is used.
        String[] pathChunk = path.split("/");
        return prefix + " " + pathChunk[pathChunk.length - 1];
    }
}
