/*
 * Shows a dialog listing SSH services found on the local network and opens a terminal session to
 * the one tapped. The dialog is shown first, and then NsdHelper starts its search. Each found
 * service is added on the UI thread to two parallel lists, so a row's index picks the matching
 * service. Dismissing the dialog stops discovery.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.nsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.ArrayAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.termius.libtermius.wrappers.TerminalConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Quick connect's suggestions from the local network: the SSH services that NsdHelper finds are
 * listed as they resolve, and a pick opens a terminal session to that address and port. Closing
 * the list stops the search.
 */
public final class NsdSuggestionsDialog {

    /**
     * The DNS-SD service type the search looks for.
     */
    static final String SSH_SERVICE_TYPE = "_ssh._tcp.";

    private NsdSuggestionsDialog() {
    }

    public static AlertDialog show(Activity activity) {
        List<NsdServiceInfo> services = new ArrayList<>();
        ArrayAdapter<String> labels = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        NsdHelper nsdHelper = new NsdHelper(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.quick_connect_lan_title)
                .setAdapter(labels, (d, which) -> connect(activity, services.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> nsdHelper.stopDiscovery())
                .show();
        nsdHelper.startSearch(new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Discovery callbacks may arrive off the main thread; adding on the UI thread
                // keeps services and labels in the same order the adapter shows.
                activity.runOnUiThread(() -> {
                    services.add(service);
                    labels.add(service.getServiceName() + " (" + service.getHost().getHostAddress() + ":"
                            + service.getPort() + ")");
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            // A lost service stays in the list and can still be picked.
            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }
        }, Collections.singletonList(SSH_SERVICE_TYPE));
        return dialog;
    }

    private static void connect(Activity activity, NsdServiceInfo service) {
        SshProperties ssh = new SshProperties();
        // Only the port goes into the SSH properties; the service's address and name are passed to
        // the new Host.
        ssh.setPort(service.getPort());
        TerminalConnectionManager.startTerminalSession(activity,
                new Host(service.getHost().getHostAddress(), service.getServiceName(), ssh, null, null, null, false));
    }
}
