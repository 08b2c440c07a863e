/*
 * Keeps one terminal tab in step with its session as the SessionManager reports it. onViewCreated
 * registers for connection changes and binds, and onDestroyView unregisters and detaches the
 * completion listener. Every event goes through bindSession, which attaches the session to the
 * TerminalView when it changes and then picks the status line. A failure message, once stored in
 * mFailure, takes precedence over every connection state.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.history.ConnectionStatus;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionProvider;
import com.valmenex.terminal.view.TerminalView;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.NotifyConnectionsChangedTask;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import terminal.emulator.core.session.TerminalSession;

/**
 * One terminal tab: the TerminalView of one session, with a line telling when the session is
 * connecting, failed or closed.
 */
public class TerminalEvents extends Fragment implements NotifyConnectionsChangedTask.OnConnectionsChangedListener {

    private static final String ARG_CONNECTION_ID = "connection_id";

    private String mFailure;

    /**
     * The connection id is kept in the fragment arguments, which Android restores when it
     * recreates the fragment.
     */
    public static TerminalEvents newInstance(int connectionId) {
        TerminalEvents fragment = new TerminalEvents();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_CONNECTION_ID, connectionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    public int getConnectionId() {
        // -1 when no arguments are set or they carry no id.
        return getArguments() == null ? -1 : getArguments().getInt(ARG_CONNECTION_ID, -1);
    }

    public View findCachedViewById(int id) {
        // Null before onCreateView and after the view is destroyed.
        return getView() == null ? null : getView().findViewById(id);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.terminal_tab_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with removeListener in onDestroyView, so connection events reach this fragment
        // only while it has a view.
        NotifyConnectionsChangedTask.addListener(this);
        bindSession();
    }

    @Override
    public void onDestroyView() {
        NotifyConnectionsChangedTask.removeListener(this);
        // Undoes the completion listener set in bindSession, under the same TerminalActivity
        // check, so the session stops calling into this fragment once its view is gone.
        TerminalSession session = SessionManager.getInstance().getTerminalSession(getConnectionId());
        if (session != null && getActivity() instanceof TerminalActivity) {
            session.getAutoCompleter().setListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onConnectionsChanged() {
        bindSession();
    }

    /** The failure the session's connection attempt reported. */
    void showFailure(String message) {
        // A non-null message outranks every connection state in bindSession.
        mFailure = message;
        bindSession();
    }

    private void bindSession() {
        View view = getView();
        // Events can arrive while there is no view. They are dropped, and onViewCreated reads the
        // state again.
        if (view == null) {
            return;
        }
        TerminalView terminalView = view.findViewById(R.id.terminalView);
        TextView status = view.findViewById(R.id.terminal_status);
        TerminalSession session = SessionManager.getInstance().getTerminalSession(getConnectionId());
        // The session is wired only when it differs from the one the view has, so repeated binds
        // keep the existing listeners and focus.
        if (session != null && terminalView.getTerminalSession() != session) {
            terminalView.setTerminalSession(session);
            terminalView.setSelectionActionListener(new TerminalCopyPasteHandler(requireContext(), terminalView));
            TerminalAlertViewModel alerts = new ViewModelProvider(requireActivity()).get(TerminalAlertViewModel.class);
            // Visibility is read when the bell rings, not when the listener is set. A bell in a
            // tab that is not resumed or not visible counts as not shown, which lets TerminalBell
            // post a notification.
            terminalView.setBellListener(() -> alerts.notifyListener(new TerminalBell(alerts, terminalView,
                    getConnectionId(), String.valueOf(getActivity() == null ? "" : getActivity().getTitle()),
                    isResumed() && getUserVisibleHint())));
            if (getActivity() instanceof TerminalActivity) {
                session.getAutoCompleter().setProvider(new CompletionProvider());
                session.getAutoCompleter().setListener(new TerminalSessionCallback((TerminalActivity) getActivity(), this));
            }
            terminalView.requestFocus();
        }
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(getConnectionId());
        String text = null;
        // A failure the info activity controller holds is copied into mFailure only while none is
        // stored.
        if (mFailure == null && SessionManager.getInstance().mSessionStorageService != null) {
            LibTermiusInfoActivityController.InfoActivityRequest request = SessionManager.getInstance()
                    .mSessionStorageService.getInfoActivityController().getRequest(getConnectionId());
            if (request != null && request.getType() == LibTermiusInfoActivityController.InfoActivityRequest.Type.FAILED) {
                mFailure = request.getMessage();
            }
        }
        // The failure comes first, then a missing connection (closed), connecting (with the host)
        // and disconnected (closed). For example, a connection still connecting to host h shows
        // terminal_connecting filled with h. Any other status leaves text null.
        if (mFailure != null) {
            text = getString(R.string.terminal_connection_failed, mFailure);
        } else if (connection == null) {
            text = getString(R.string.terminal_session_closed);
        } else if (connection.getConnectionStatus() == ConnectionStatus.connecting) {
            text = getString(R.string.terminal_connecting, connection.getHost());
        } else if (connection.getConnectionStatus() == ConnectionStatus.disconnected) {
            text = getString(R.string.terminal_session_closed);
        }
        status.setText(text);
        // A null text hides the line entirely instead of showing it empty.
        status.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
