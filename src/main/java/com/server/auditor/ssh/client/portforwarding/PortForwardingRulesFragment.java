/*
 * Lists the non-deleted port forwarding rules from the database. Each row shows a title, a summary
 * and a switch that reflects whether SessionManager holds a port forwarding session with the
 * rule's database id. The list reloads whenever the app's data-changed signal fires, and rows
 * refresh on each action_send_connections broadcast received between onStart and onStop. Turning a
 * switch on checks connectivity and the rule's host, then binds the session storage service and
 * creates the session; turning it off disconnects the session. The add button and row taps replace
 * this fragment with PortForwardingRuleFragment on the back stack.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.utils.AsyncOnlineCheckerKt;
import com.valmenex.termius.libtermius.wrappers.SessionManager;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The port forwarding section of the main screen: the saved rules, each with a switch that starts
 * or stops it. A rule starts only while the device is online; offline, the Wi-Fi settings dialog
 * is shown. The add button opens the rule editor for a new rule, a tap on a rule opens it for that
 * rule.
 */
public class PortForwardingRulesFragment extends FabFragment {

    /**
     * The adapter's backing list; reloadData replaces its contents and onBindViewHolder reads it
     * by position.
     */
    private final List<RuleDBModel> rules = new ArrayList<>();
    private final RulesAdapter adapter = new RulesAdapter();
    private TextView emptyView;

    /** Sessions report every start and stop with this broadcast. */
    private final BroadcastReceiver connectionsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only rebinds the rows; each bind asks SessionManager again whether the rule runs, so
            // the switches follow the sessions.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.port_forwarding_rules_fragment, container, false);
        // When fab is null, no add button is wired.
        if (fab != null) {
            fab.setOnClickListener(v -> openEditor(null));
            fab.show(false);
        }
        RecyclerView list = root.findViewById(R.id.pf_rules_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        emptyView = root.findViewById(R.id.pf_rules_empty);
        // Observed with the view's lifecycle owner, so the observer ends with the view and a
        // rebuilt view registers its own.
        App.getInstance().getDataChanged().observe(getViewLifecycleOwner(), changedAt -> reloadData());
        // Also loaded directly, so filling the list does not wait on the change signal.
        reloadData();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("action_send_connections");
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(connectionsChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(connectionsChangedReceiver, filter);
        }
        // Sessions may have started or stopped while the receiver was unregistered, so the rows
        // are refreshed once on start.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        requireContext().unregisterReceiver(connectionsChangedReceiver);
        super.onStop();
    }

    private void reloadData() {
        rules.clear();
        rules.addAll(App.getInstance().getRuleDBAdapter().getItemListWhichNotDeleted());
        adapter.notifyDataSetChanged();
        // The empty message shows exactly when the reload leaves no rules.
        emptyView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openEditor(RuleDBModel rule) {
        if (fab != null) {
            // Hidden first because the editor replaces this fragment in its own container, the one
            // with getId().
            fab.hide(false);
        }
        getParentFragmentManager().beginTransaction()
                .replace(getId(), PortForwardingRuleFragment.newInstance(rule))
                .addToBackStack(null)
                .commit();
    }

    private static boolean isRunning(RuleDBModel rule) {
        // Session ids are ints, so the rule's database id is narrowed by a cast to compare with
        // them.
        return SessionManager.getInstance().getPFSessionsIds().contains((int) rule.getIdInDatabase());
    }

    private void startRule(final RuleDBModel rule) {
        final Context context = requireContext().getApplicationContext();
        // The check answers asynchronously; by then the fragment may be detached, so nothing that
        // touches it runs unless isAdded.
        AsyncOnlineCheckerKt.asyncOnlineChecker(isOnline -> {
            if (!isAdded()) {
                return Unit.INSTANCE;
            }
            if (!isOnline) {
                new WifiSettingsDialog(requireActivity()).show();
                // The switch has already been flipped on; refreshing the rows sets it back to the
                // real, stopped state.
                adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
            }
            final Host host = rule.getHostId() == null ? null
                    : App.getInstance().getHostDBAdapter().getApplicationModel(rule.getHostId());
            if (host == null) {
                // A rule with no host id, or whose host no longer loads, cannot start; the refresh
                // turns its switch back off.
                adapter.notifyDataSetChanged();
                return Unit.INSTANCE;
            }
            // The session is created only once the storage service is bound, using the application
            // context captured before the async check rather than the fragment.
            SessionManager.getInstance().bindSessionStorageService(context, () ->
                    SessionManager.getInstance().mSessionStorageService.createPortForwardingSession(
                            host, rule, rule.getIdInDatabase()));
            return Unit.INSTANCE;
        });
    }

    private static String describe(RuleDBModel rule) {
        String from = rule.getBoundAddress() + ":" + rule.getLocalPort();
        if ("Dynamic Rule".equals(rule.getType())) {
            return rule.getType() + " " + from;
        }
        return rule.getType() + " " + from + " \u2192 " + rule.getHost() + ":" + rule.getRemotePort();
    }

    private class RulesAdapter extends RecyclerView.Adapter<RuleViewHolder> {
        @NonNull
        @Override
        public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RuleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.port_forwarding_rule_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
            final RuleDBModel rule = rules.get(position);
            Host host = rule.getHostId() == null ? null
                    : App.getInstance().getHostDBAdapter().getApplicationModel(rule.getHostId());
            // The title falls back from the rule label to the host alias, then to the host
            // address, and to an empty string when the host is missing.
            String hostTitle = host == null ? "" : (TextUtils.isEmpty(host.getAlias()) ? host.getHost() : host.getAlias());
            holder.title.setText(TextUtils.isEmpty(rule.getLabel()) ? hostTitle : rule.getLabel());
            holder.details.setText(describe(rule));
            holder.itemView.setOnClickListener(v -> openEditor(rule));
            // The listener is removed before setChecked, so restoring a recycled row's state does
            // not start or stop a session.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(isRunning(rule));
            holder.toggle.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                // A change that already matches the session state is ignored, so the switch never
                // starts a running rule or stops one that has already stopped.
                if (checked == isRunning(rule)) {
                    return;
                }
                if (checked) {
                    startRule(rule);
                } else {
                    SessionManager.getInstance().disconnectPFSession(rule.getIdInDatabase());
                }
            });
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }
    }

    /**
     * Looks up the row's three views once per holder, so binding does not search the layout again.
     */
    private static class RuleViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;
        final CompoundButton toggle;

        RuleViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.pf_rule_title);
            details = itemView.findViewById(R.id.pf_rule_details);
            toggle = itemView.findViewById(R.id.pf_rule_switch);
        }
    }
}
