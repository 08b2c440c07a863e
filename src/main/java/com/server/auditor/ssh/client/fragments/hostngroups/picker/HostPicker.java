/*
 * Shows the chosen host in a tappable row and lets the user change it through a HostSelector
 * opened in the given container. showHost before attachTo only stores the host, and attachTo then
 * displays it. A choice made in the selector updates the row and is passed to the listener.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.picker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupsFragment;
import com.server.auditor.ssh.client.fragments.hostngroups.selection.HostSelector;
import com.server.auditor.ssh.client.models.Host;

/**
 * A "host" row for a form: it shows the chosen host, and a tap opens the hosts list as a chooser
 * in the given container; the host tapped there is shown and handed to the listener.
 */
public class HostPicker {

    public interface HostSelectionListener extends HostSelector.HostSelectionListener {
    }

    private final Activity activity;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final GroupsFragment.Type type;
    private final HostSelectionListener listener;
    private TextView hostView;
    private Host host;

    public HostPicker(Activity activity, FragmentManager fragmentManager, int containerId,
                      GroupsFragment.Type type, HostSelectionListener listener) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.type = type;
        this.listener = listener;
    }

    public void attachTo(ViewGroup root) {
        // With a non-null root, View.inflate attaches the layout to root and returns root, so the
        // text view is found within root.
        View view = View.inflate(activity, R.layout.host_picker_layout, root);
        hostView = view.findViewById(R.id.host_picker_text);
        hostView.setOnClickListener(v -> openSelector());
        showHost(host);
    }

    private void openSelector() {
        HostSelector selector = new HostSelector();
        selector.setHostSelectionListener(selected -> {
            showHost(selected);
            listener.onHostSelected(selected);
        });
        // The selector replaces the container's content on a back stack entry named after the
        // type, so going back, or the selector popping itself after a pick, returns to the form.
        fragmentManager.beginTransaction()
                .replace(containerId, selector)
                .addToBackStack(type.name())
                .commit();
    }

    public void showHost(Host host) {
        this.host = host;
        if (hostView != null) {
            // With no host, the row shows the "select host" prompt instead.
            hostView.setText(host != null ? host.getHeaderText() : activity.getString(R.string.hosts_select_host));
        }
    }

    public boolean isHostSelected() {
        return host != null;
    }
}
