/*
 * Shows the result step of a cloud import from the hosts, group and tags passed in through the
 * setters, which must be called before the view is made because the rows are built once in
 * onCreateView. The group and tag labels come from the arguments "group_chosen_label" and
 * "tags_chosen_label". On Import, the saving runs on a background thread, and the finishing of the
 * activity is then posted back to the main thread.
 */
package com.server.auditor.ssh.client.iaas.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.iaas.base.CloudHost;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.groups.GroupSaveCallback;
import com.server.auditor.ssh.client.utils.groups.HostManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The last step of a cloud import: shows the servers found, the group and tags chosen, and on
 * Import stores each server as an SSH host in that group (a new group is stored first) with those
 * tags, then closes the import screen with a message for the screen that opened it.
 */
public abstract class BaseImportFragment extends Fragment {

    /**
     * Static and single-threaded, so imports from any instance run one after another and never at
     * the same time.
     */
    private static final ExecutorService SAVER = Executors.newSingleThreadExecutor();

    private List<CloudHost> hosts = new ArrayList<>();
    private GroupDBModel group;
    private List<TagDBModel> tags = new ArrayList<>();

    protected abstract int getManyHostsMessageResId();

    protected abstract int getOneHostMessageResId();

    public int getTitleResId() {
        return R.string.cloud_import_result_title;
    }

    /**
     * The list is kept as given, not copied, and it is only read when the view is built and when
     * Import is tapped.
     */
    public void setHosts(List<CloudHost> hosts) {
        this.hosts = hosts;
    }

    public void setGroup(GroupDBModel group) {
        this.group = group;
    }

    public void setTags(List<TagDBModel> tags) {
        this.tags = tags;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cloud_import_result_fragment, container, false);
        // Without arguments an empty Bundle is used, getString gives null, and both labels show no
        // text.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) rootView.findViewById(R.id.import_group_value)).setText(arguments.getString("group_chosen_label"));
        ((TextView) rootView.findViewById(R.id.import_tags_value)).setText(arguments.getString("tags_chosen_label"));
        LinearLayout list = rootView.findViewById(R.id.import_hosts_list);
        // A host with an empty label is shown by its address in both lines.
        for (CloudHost host : hosts) {
            View row = inflater.inflate(R.layout.cloud_host_item, list, false);
            ((TextView) row.findViewById(R.id.cloud_host_label)).setText(
                    TextUtils.isEmpty(host.getLabel()) ? host.getAddress() : host.getLabel());
            ((TextView) row.findViewById(R.id.cloud_host_address)).setText(host.getAddress());
            ((TextView) row.findViewById(R.id.cloud_host_attributes)).setText(TextUtils.join(" · ", host.getAttributes()));
            list.addView(row);
        }
        View importButton = rootView.findViewById(R.id.import_hosts_button);
        // With no hosts found, Import stays disabled, so the message logic below never sees zero.
        importButton.setEnabled(!hosts.isEmpty());
        importButton.setOnClickListener(v -> {
            // Disabled before starting, so a second tap can't start a second import of the same
            // hosts.
            v.setEnabled(false);
            importHosts();
        });
        return rootView;
    }

    private void importHosts() {
        // Taken on the main thread before the work starts, since the fragment may be detached by
        // the time the worker posts back.
        final Activity activity = getActivity();
        // A copy made here, so the worker goes through its own list.
        final List<CloudHost> toImport = new ArrayList<>(hosts);
        // One host uses the single-host string; for example, 3 hosts use the many-hosts string
        // with 3 filled in.
        final String message = toImport.size() == 1 ? getString(getOneHostMessageResId())
                : getString(getManyHostsMessageResId(), toImport.size());
        final Handler main = new Handler(Looper.getMainLooper());
        SAVER.execute(() -> {
            App app = App.getInstance();
            // A group with id 0 or below has not been stored yet (like the default group from the
            // first step), so it is saved before any host points at it. With a null group, the
            // hosts are added with no group.
            if (group != null && group.getIdInDatabase() <= 0) {
                new GroupSaveCallback(activity, null, app.getSyncServiceHelper()).onGroupAdded(group);
            }
            HostManager hostManager = app.createHostManager(app.getSyncServiceHelper());
            for (CloudHost cloudHost : toImport) {
                // Each server becomes a host with default SSH settings, no Telnet or local
                // settings, the chosen group and backspaceType false.
                Host host = new Host(cloudHost.getAddress(), cloudHost.getLabel(), new SshProperties(), null, null,
                        group, false);
                // Every host gets an empty jump chain and the same tag list.
                hostManager.addHost(host, new ChainingHost(), tags);
            }
            // Posted only after every host has been added, so the result is set after all the
            // saving is done.
            main.post(() -> {
                // If the activity is gone or already closing, the result and message are dropped.
                if (activity != null && !activity.isFinishing()) {
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("message", message));
                    activity.finish();
                }
            });
        });
    }
}
