/*
 * Runs one snippet on several targets and tracks progress until each target finishes. With
 * active_connections it types the script into sessions that are already open. With running_hosts
 * it starts a new background session per host, with the snippet as its startup script.
 * startedConnectionIds and finishedConnectionIds hold the shared progress: pollExecutionResults
 * moves ids from the first to the second, and the summary and done check read both. checkProgress
 * repeats the poll every 500 ms while resumed, and once all are done Cancel flips to Done and the
 * title reports completion or cancellation.
 */
package com.server.auditor.ssh.client.snippetrun;

import android.content.Context;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.fragments.ConnectionProgressEvent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;
import com.server.auditor.ssh.client.listeners.SessionConnectListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.sessions.snippets.SnippetExecutionResult;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.utils.sshconfig.SshConfigUtils;
import terminal.emulator.core.session.TerminalSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SnippetRunFragment extends BaseSnippetFragment {


    private TextView summaryStatusView;
    private SnippetItem snippetItem;
    /**
     * The hosts requested for this run, whose size is the total shown in the summary.
     * onViewCreated always leaves it non-null.
     */
    private ArrayList<Integer> runningHostIds;
    private ViewSwitcher buttonsSwitcher;
    private View doneButton;
    /**
     * Ids the snippet was started on. The run counts as done once finishedConnectionIds holds at
     * least as many entries.
     */
    private List<Integer> startedConnectionIds = new ArrayList<>();
    private List<Integer> finishedConnectionIds = new ArrayList<>();
    private List<ActiveConnection> activeConnections = new ArrayList<>();
    /**
     * Holds the one queued status poll, so it can be removed before another is queued or when the
     * fragment pauses.
     */
    private Runnable pendingStatusRunnable;
    private boolean cancelled;
    /**
     * Wall-clock start of a host run. It stays 0 when the snippet runs on existing connections.
     */
    private long lastRunTimeMillis;
    private Handler handler =  new Handler();
    private Ringtone ringtone;

    /**
     * Sends the script as typed input to each existing connection. The newline added for
     * executable snippets submits the line; without it the text stays at the prompt. Ids with no
     * active connection are skipped and never counted as started. A connection without a terminal
     * session is counted but gets no input.
     */
    private void runSnippetOnActiveConnections() {
        if (getArguments() != null) {
            if (getArguments().containsKey("active_connections")) {
                String addon = "";
                if (snippetItem.isExecute()) {
                    addon = "\n";
                }
                ArrayList<Integer> ids = getArguments().getIntegerArrayList("active_connections");
                if (ids != null) {
                    for (int connectionId : ids) {
                        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(connectionId);
                        if (connection != null) {
                            startedConnectionIds.add(connectionId);
                            activeConnections.add(connection);

                            TerminalSession session =  SessionManager.getInstance().getTerminalSession(connectionId);
                            if (session != null) {
                                session.sendInput(snippetItem.getScript() + addon);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Disconnects each unfinished connection that still has a session. It then polls once more so
     * connections that finished meanwhile are counted, and reports the run as an error, which
     * plays the error sound. Finally it titles the run cancelled and finishes the activity.
     */
    private void cancelExecution() {
        for (int id: startedConnectionIds) {
            if (!finishedConnectionIds.contains(id) && SessionManager.getInstance().getTerminalSession(id) != null) {
                SessionManager.getInstance().disconnectTerminalSession(id);
            }
        }

        cancelled = true;
        pollExecutionResults();
        if (updateStatusAndCheckDone(true)) {
            cancelPendingUpdate();
        }

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }

            ActionBar actionBar = ((AppCompatActivity) (getActivity())).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(String.format(Locale.ENGLISH, "'%s' cancelled", title));
            }
        }
        closeScreen(null);
    }

    // True once at least 15 seconds have passed since the run started.
    private boolean hasTimedOut(){
        Calendar c = Calendar.getInstance();
        long timeInMillis = c.getTimeInMillis();
        long millisTimePassed = timeInMillis - lastRunTimeMillis;
        return millisTimePassed >= 15000;
    }

    /**
     * No add_extension flag is stored, so onResume never starts exit-status polling for this mode.
     */
    public static SnippetRunFragment newInstanceWithConnections(SnippetItem runSnippetItem, ArrayList<Integer> ids) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("active_connections", ids);
        args.putParcelable("snippet_item", runSnippetItem);
        SnippetRunFragment snippetRunFragment = new SnippetRunFragment();
        snippetRunFragment.setArguments(args);
        return snippetRunFragment;
    }

    /**
     * isNeedAddExtension decides three things: whether the script reports its exit status, whether
     * progress is polled, and whether the summary line is shown.
     */
    public static SnippetRunFragment newInstanceWithHosts(SnippetItem runSnippetItem, boolean isNeedAddExtension, ArrayList<Integer> hostIds) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("running_hosts", hostIds);
        args.putParcelable("snippet_item", runSnippetItem);
        args.putBoolean("add_extension", isNeedAddExtension);
        SnippetRunFragment snippetRunFragment = new SnippetRunFragment();
        snippetRunFragment.setArguments(args);
        return snippetRunFragment;
    }

    /**
     * Inflates the bottom panel straight into the given container (attachToRoot true) and wires
     * the Cancel and Done buttons to their listeners.
     */
    private void initActionPanel(LayoutInflater inflater, ViewGroup rootViewGroup) {
        View bottomActionPanel = inflater.inflate(R.layout.snippet_processing_action_panel, rootViewGroup, true);
        summaryStatusView = (TextView) bottomActionPanel.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = ((ViewSwitcher) bottomActionPanel.findViewById(R.id.buttons_switcher));
        View cancelButton = bottomActionPanel.findViewById(R.id.cancel_snippet_execution);
        cancelButton.setOnClickListener(new CancelExecutionListener(this));
        doneButton = bottomActionPanel.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener(new DoneClickListener(this));
    }

    private void closeScreen(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Theme id 0 gets the black close icon and any other theme gets the white one, so the up
     * button appears as a close button.
     */
    static void showRunningTitle(ActionBar actionBar, String title) {
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.ENGLISH, "Running '%s'", title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            if (AppPreferences2.getInstance().getThemeId() == 0) {
                actionBar.setHomeAsUpIndicator(R.drawable.close_black);
            } else {
                actionBar.setHomeAsUpIndicator(R.drawable.close_white);
            }
        }
    }

    public static void requestClose(SnippetRunFragment fragment, View view) {
        fragment.closeScreen(view);
    }

    /**
     * Works on a copy, so appending the extension never changes snippetItem, which every host in
     * the run shares. The session starts with no terminal shown and with the application context.
     * Nothing starts if the fragment is detached.
     */
    private void runSnippetOnHost(Host host, SessionConnectListener connectListener) {
        SnippetItem snippet = new SnippetItem(snippetItem);
        if (getArguments() != null) {
            boolean addExtension = getArguments().getBoolean("add_extension", false);
            if (addExtension) {
                // Appends an escape sequence that reports the script's exit status.
                String extension = " ; echo -en \"\\033]SEC;$?\\a\"";
                String script = snippet.getScript() + extension;
                snippet.setScript(script);
            }
        }
        host.getSafeSshProperties().setStartupSnippet(snippet);
        host.getSafeSshProperties().setNeedShowTerminal(false);
        Context context = getActivity();
        if (context != null) {
            TerminalConnectionManager.startSnippetTerminalSession(context.getApplicationContext(), host, connectListener, true);
        }
    }

    /**
     * Checks each unfinished connection in turn. No result yet means it is still running. A result
     * whose session or terminal is gone counts as finished and failed. Otherwise exit code -1
     * means still running, and any other code finishes and disconnects the connection, with
     * non-zero counting as failure. Returns false if any failure was found in this pass, true
     * otherwise, including when nothing was started. Example: codes 0, 2 and -1 give two finished,
     * one pending, and false.
     */
    private boolean pollExecutionResults() {
        boolean hasSuccessful = true;
        for (int connectionId: startedConnectionIds) {
            if (!finishedConnectionIds.contains(connectionId)) {
                SnippetExecutionResult result = SessionManager.getInstance().getSnippetExecutionResult(connectionId);
                TerminalSession session = SessionManager.getInstance().getTerminalSession(connectionId);
                if (session == null || session.getTerminal() == null || result == null) {
                    if (result != null) {
                        finishedConnectionIds.add(connectionId);
                        hasSuccessful = false;
                        refreshConnections();
                    }
                } else {
                    int statusCode = result.getExitCode();
                    if (statusCode != -1) {
                        finishedConnectionIds.add(connectionId);
                        SessionManager.getInstance().disconnectTerminalSession(connectionId);
                        refreshConnections();
                        if (statusCode != 0) {
                            hasSuccessful = false;
                        }
                    }
                }
            }
            // When no connections were started, this pass never refreshes the summary.
            updateSummaryText();
        }
        return hasSuccessful;
    }

    private void showCancelDialog(View v) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        CancelConfirmDialog cancelConfirmDialog = new CancelConfirmDialog(context, new CancelDialogListener(this, v));
        cancelConfirmDialog.show();
    }

    public static void requestCancelConfirmation(SnippetRunFragment fragment, View view) {
        fragment.showCancelDialog(view);
    }

    /**
     * Removes any queued poll first, so at most one StatusUpdateRunnable waits on the handler at a
     * time.
     */
    private void scheduleStatusUpdate() {
        cancelPendingUpdate();
        pendingStatusRunnable = new StatusUpdateRunnable(this);
        handler.postDelayed(pendingStatusRunnable, 500);
    }

    /** Switches to the "Done" button and updates the title once execution is finished
     * or the fragment is not visible.
     *
     * @return true if execution is finished or the fragment is not visible
     */
    private boolean updateStatusAndCheckDone(boolean isError) {
        if (isError) {
            playSound("/raw/error");
        }
        // With no started connections the size check passes at once. A hidden fragment is also
        // treated as done, which ends the poll loop until onResume queues it again.
        if (!isVisible() || finishedConnectionIds.size() >= startedConnectionIds.size()) {
            switchToDoneButton();
            // The snippet is read again from the arguments rather than taken from the field.
            if (getArguments().containsKey("snippet_item")) {
                snippetItem = getArguments().getParcelable("snippet_item");
                if (snippetItem != null) {
                    String title = snippetItem.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        title = snippetItem.getScript();
                    }
                    ActionBar actionBar = ((AppCompatActivity) (getActivity())).getSupportActionBar();
                    if (actionBar != null) {
                        String titleFormat = "'%s' completed";
                        if (cancelled) {
                            titleFormat = "'%s' cancelled";
                        }
                        actionBar.setTitle(String.format(Locale.ENGLISH, titleFormat, title));
                    }
                }
                // The success sound plays only for runs lasting at least 15 seconds, so shorter
                // runs finish silently. On existing connections the start time stays 0, so this
                // check always passes there.
                if (!isError && !cancelled) {
                    boolean planetsHasAlligned = hasTimedOut();
                    if (planetsHasAlligned) {
                        playSound("/raw/success");
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void switchToDoneButton() {
        // Switches only while Done is the next view, so repeated calls never flip back to Cancel.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            buttonsSwitcher.showNext();
        }
    }

    private void cancelPendingUpdate() {
        if (pendingStatusRunnable != null) {
            handler.removeCallbacks(pendingStatusRunnable);
            pendingStatusRunnable = null;
        }
    }

    /**
     * Counts finished connections whose stored exit code is non-zero. Example: 3 hosts, with 2
     * finished on codes 0 and 1, gives "2 of 3 completed, 1 error"; a second failure gives "2
     * errors". The total is runningHostIds, which is empty on existing connections, where this
     * view is hidden.
     */
    private void updateSummaryText(){
        int errors = 0;
        for (int connectionId: startedConnectionIds) {
            SnippetExecutionResult result  = SessionManager.getInstance().getSnippetExecutionResult(connectionId);
            if (finishedConnectionIds.contains(connectionId)) {
                if (result != null) {
                    int statusCode = result.getExitCode();
                    if (statusCode != 0) {
                        errors++;
                    }
                }
            }
        }

        StringBuilder status = new StringBuilder();
        status.append(finishedConnectionIds.size());
        status.append(" of ").append(runningHostIds.size()).append(" completed");
        if (errors > 0) {
            status.append(", ").append(errors).append(" error");
            if (errors > 1) {
                status.append("s");
            }
        }
        summaryStatusView.setText(status.toString());
    }

    /**
     * Records the start time that hasTimedOut reads and plays the start sound before any session
     * is launched.
     */
    private void runSnippetOnHosts(List<Integer> hostIds) {
        Calendar c = Calendar.getInstance();
        lastRunTimeMillis = c.getTimeInMillis();
        playSound("/raw/trigger_snippet_run");
        for (int hostId : hostIds) {
            Host host = App.getInstance().getHostDBAdapter().getApplicationModel(hostId);
            if (host != null) {
                // A host with no SSH properties of its own gets its group's SSH config applied, if
                // the group has one. Hosts still without properties are skipped without notice.
                if (host.getSshProperties() == null) {
                    long localGroupId = host.getGroup().getIdInDatabase();
                    if (localGroupId != 0) {
                        GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemByLocalId(localGroupId);
                        if (group != null && group.getSshConfigId() != null) {
                            SshConfigUtils.applyGroupConfig(host);
                        }
                    }
                }

                if (host.getSshProperties() != null) {
                    runSnippetOnHost(host, new RunClickListener(this));
                }
            }
        }
    }

    /**
     * Stops the previous sound so a new one cuts it off. The path is appended to an
     * android.resource URI for this package, for example "/raw/error".
     */
    private void playSound(String path) {
        if (ringtone != null && ringtone.isPlaying()){
            ringtone.stop();
        }
        Uri soundFile = Uri.parse("android.resource://" + getActivity().getPackageName() + path);
        ringtone = RingtoneManager.getRingtone(getActivity(), soundFile);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    @Override
    protected List<ActiveConnection> getConnections() {
        return activeConnections;
    }


    @Override
    protected ActiveConnectionsAdapter createAdapter() {
        return super.createAdapter();
    }

    @Override
    public void onItemClick(int position, HostItemHolder holder) {
        // Finished connections have been disconnected, so only unfinished ones with a live session
        // open their terminal.
        int connectionId = (int) connectionItems.get(position).connection.getId();
        if (!finishedConnectionIds.contains(connectionId)) {
            TerminalSession session = SessionManager.getInstance().getTerminalSession(connectionId);
            if (session != null) {
                TerminalConnectionManager.openActiveTerminalSession(getContext(), connectionId);
            }
        }
    }

    /**
     * which 0 closes the screen and 1 cancels the run; any other value does nothing.
     */
    public void onCancelDialogResult(View view, int which) {
        if (which != 0) {
            if (which == 1) {
                cancelExecution();
            }
        } else {
            closeScreen(view);
        }
    }

    @Override
    public void onConnectionSelected(int id) {
        super.onConnectionSelected(id);

        // Polls first, so the done check sees the newest finished list; any failure in this pass
        // plays the error sound. A screen not shown yet keeps its queued poll.
        if (updateStatusAndCheckDone(!pollExecutionResults()) && isVisible()) {
            cancelPendingUpdate();
        }
    }

    @Override
    public boolean onItemContextClick(int position, Point clickPoint, HostItemHolder holder) {
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, HostItemHolder holder) {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BusProvider.getBus().post(new ConnectionProgressEvent(false));
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        fragmentView.findViewById(R.id.quick_connect_cli_layout).setVisibility(View.GONE);
        int rightLeftPadding = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int extraBottomPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int topPadding = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        boolean isNeedAddExtension = false;
        if (getArguments() != null) {
            isNeedAddExtension = getArguments().getBoolean("add_extension", false);
        }
        recyclerView.setPadding(rightLeftPadding, topPadding, rightLeftPadding, extraBottomPadding);
        // Row highlighting and the summary line are both tied to add_extension, the mode in which
        // exit codes are reported.
        adapter.setHighlightSelected(isNeedAddExtension);

        // Arguments must be set here, as both factory methods do.
        if (getArguments().containsKey("snippet_item")) {
            snippetItem = getArguments().getParcelable("snippet_item");
            initActionPanel(inflater, (ViewGroup) fragmentView.findViewById(R.id.terminals_container_bottom_panel));
            if (!isNeedAddExtension) {
                summaryStatusView.setVisibility(View.GONE);
            }
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }
            ActionBar actionBar = ((AppCompatActivity) (getActivity())).getSupportActionBar();
            // Posted to the list's message queue, so the title is applied after view creation
            // rather than during it.
            recyclerView.post(new ActionBarTitleUpdater(actionBar, title));
        }

        // Host runs start new sessions. Otherwise the script goes to the ids in active_connections
        // and runningHostIds stays empty.
        if (getArguments() != null && getArguments().containsKey("running_hosts")) {
            runningHostIds = getArguments().getIntegerArrayList("running_hosts");
            if (runningHostIds == null) {
                runningHostIds = new ArrayList<>();
            }
            runSnippetOnHosts(runningHostIds);
        } else {
            runningHostIds = new ArrayList<>();
            runSnippetOnActiveConnections();
        }
    }

    public void checkProgress() {
        // Polls again every 500 ms until every started connection is done or the fragment is
        // hidden.
        if (updateStatusAndCheckDone(!pollExecutionResults())) {
            pendingStatusRunnable = null;
        } else {
            scheduleStatusUpdate();
        }
    }
    public void addActiveConnection(int id) {
        // Registers the id as started so that polling tracks it and the done check waits for it.
        startedConnectionIds.add(id);
        ActiveConnection ac = SessionManager.getInstance().getActiveConnection(id);
        activeConnections.add(ac);
    }
    public void onActionButtonClicked() {
        if (!isVisible()) {
            return;
        }
        // While Done is still the next view the run is in progress, so the user is asked before
        // cancelling; otherwise the screen just closes.
        if (buttonsSwitcher != null &&
                buttonsSwitcher.getNextView().equals(doneButton)) {
            showCancelDialog(null);
        } else {
            closeScreen(null);
        }
    }

    @Override
    public void onPause() {
        // Stops the poll loop while paused; onResume queues it again.
        if (pendingStatusRunnable != null) {
            handler.removeCallbacks(pendingStatusRunnable);
            pendingStatusRunnable = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isNeedAddExtension = false;
        if (getArguments() != null) {
            isNeedAddExtension = getArguments().getBoolean("add_extension", false);
            // Only runs with the exit-status extension are polled, since only they report an exit
            // code.
            if (isNeedAddExtension) {
                scheduleStatusUpdate();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.close_all_connections);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class does not handle go through onActionButtonClicked. Every item is
        // reported as handled.
        if (!super.onOptionsItemSelected(item)) {
            onActionButtonClicked();
        }
        return true;
    }

}
