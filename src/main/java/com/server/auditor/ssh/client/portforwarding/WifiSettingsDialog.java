package com.server.auditor.ssh.client.portforwarding;

import android.app.Activity;
import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Tells the user that a port forwarding rule needs a network, with a button that opens the
 * system Wi-Fi settings.
 */
public class WifiSettingsDialog {

    private final Activity activity;

    public WifiSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    static Activity getActivity(WifiSettingsDialog owner) {
        return owner.activity;
    }

    public AlertDialog show() {
        WifiSettingsClickListener listener = new WifiSettingsClickListener(this);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.pf_no_network_title)
                .setMessage(R.string.pf_no_network_message)
                .setPositiveButton(R.string.pf_wifi_settings, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }
}
