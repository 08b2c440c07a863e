/*
 * Screen asking the user to install an update. It offers an install action that opens a download
 * page and a logout action that needs confirmation first. The buttons are wired to listener
 * objects built with this activity. The public onInstallClick, onLogoutClick and onConfirmClicked
 * methods carry out the install, the logout prompt and the dialog's answer.
 */
package com.server.auditor.ssh.client.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.button.MaterialButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordUtils;
import com.server.auditor.ssh.client.utils.ThemeUtils;
import com.server.auditor.ssh.client.utils.mergeissue.AlertDialogBuilderHelper;

public class UpdateInfoActivity extends TransparentStatusBarActivity {

    public static void start(Context context) {
        Intent forceUpdateActivityIntent =
                new Intent(context, UpdateInfoActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if this activity is already in the task, the activities
        // above it are removed rather than stacking a new copy on top of them.
        forceUpdateActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(forceUpdateActivityIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this, AppPreferences2.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);
        MaterialButton installButton = findViewById(R.id.install_update_button);
        MaterialButton logoutButton = findViewById(R.id.logout_button);
        installButton.setOnClickListener(new UpdateInfoClickListener(this));
        logoutButton.setOnClickListener(new LogoutClickListener(this));
    }

    public void onInstallClick(View view) {
        openDownloadLink();
    }

    private void openDownloadLink() {
        // The store link is used when Google Play services are available; otherwise the website
        // link is used. If no app can handle the link, either branch shows the link in a dialog.
        if (isGooglePlayAvailable()) {
            String link = getString(R.string.google_play_link);
            Uri packageUri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW, packageUri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(link)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        } else {
            String link = getResources().getString(R.string.site_android_link);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.message_could_not_open_browser)
                        .setMessage(link)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    private boolean isGooglePlayAvailable() {
        // 0 is ConnectionResult.SUCCESS, meaning the services are present and usable.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0;
    }

    public void onLogoutClick(View view) {
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialogBuilderHelper alertDialogBuilderHelper = new AlertDialogBuilderHelper(alertDialogBuilder);
        UpdateInfoDialogClickListener confirmDialogListener = new UpdateInfoDialogClickListener(this);

        // One listener handles both buttons. onConfirmClicked tells them apart by the which value.
        AlertDialog.Builder logoutDialogBuilder = alertDialogBuilderHelper.prepareLogoutDialog()
                .setPositiveButton(R.string.ok, confirmDialogListener)
                .setNegativeButton(R.string.cancel, confirmDialogListener);

        AlertDialog dialog = logoutDialogBuilder.create();
        dialog.show();
    }

    public void onConfirmClicked(DialogInterface dialog, int which) {
        // Only the positive button logs out. Both buttons cancel and dismiss the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ChangePasswordUtils.logout(this);
        }
        dialog.cancel();
        dialog.dismiss();
    }
}
