/*
 * Handles the buttons of a WifiSettingsDialog. The positive button starts the system Wi-Fi
 * settings screen from the dialog's activity; if no activity can handle that intent, the exception
 * is caught and its stack trace printed. The negative button and any other button do nothing.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
class WifiSettingsClickListener implements DialogInterface.OnClickListener {

    /**
     * Dialog whose activity is used to start the settings screen.
     */
    final WifiSettingsDialog owner;

    WifiSettingsClickListener(@NonNull WifiSettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    Intent intentOpenWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    WifiSettingsDialog.getActivity(owner).startActivity(intentOpenWifiSettings);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                break;
        }
    }
}
