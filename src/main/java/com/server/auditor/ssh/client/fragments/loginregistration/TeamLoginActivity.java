/*
 * Asks what to do with the data on the device through three buttons. Each button finishes the
 * activity with its own result code: RESULT_OK for adding data, RESULT_CANCELED for dismissing,
 * and -32 for deleting, which first needs a confirming dialog. The buttons are found through a
 * small view cache that fills on first lookup. The screen is held in portrait unless the isTablet
 * resource is true.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ViewIds;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

import java.util.HashMap;

public final class TeamLoginActivity extends TransparentStatusBarActivity {

    /**
     * A shared listener with no state, used for the dialog's cancel button. It cancels the dialog
     * when one is given and leaves the activity open.
     */
    private static final class CancelListener implements DialogInterface.OnClickListener {
        static final CancelListener INSTANCE = new CancelListener();

        private CancelListener() {
        }

        @Override
        public void onClick(@Nullable DialogInterface dialog, int which) {
            if (dialog != null) dialog.cancel();
        }

    }

    /**
     * Called before super.onCreate, so the orientation is requested before the layout is set.
     */
    private final void lockPortraitOnPhones() {
        if (!getResources().getBoolean(R.bool.isTablet)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private final void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.team_subscription_login_delete_dialog_title)
                .setMessage(R.string.team_subscription_login_delete_dialog_message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The caller can tell this choice apart from the other two buttons only by
                        // this code.
                        setResult(-32);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, CancelListener.INSTANCE)
                .create()
                .show();
    }

    private final void setupClickListeners() {
        ((Button) findCachedView(ViewIds.add_data_to_team_account))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        ((Button) findCachedView(ViewIds.delete_data_from_device))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        openDeleteDialog(TeamLoginActivity.this);
                    }
                });
        ((Button) findCachedView(ViewIds.dismiss_team_login))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    public static final void openDeleteDialog(TeamLoginActivity activity) {
        activity.showDeleteDialog();
    }

    /**
     * On a miss it calls findViewById and stores the result. A null result is stored too, but get
     * still returns null, so that id is looked up again on the next call.
     */
    public View findCachedView(int id) {
        if (viewCache == null) viewCache = new HashMap<Integer, View>();

        View view = (View) viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        lockPortraitOnPhones();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_login_activity_layout);
        setupClickListeners();
    }

    /**
     * Created on first use by findCachedView; it maps view ids to views.
     */
    private HashMap viewCache;

}
