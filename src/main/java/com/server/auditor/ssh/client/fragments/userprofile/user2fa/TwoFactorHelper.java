package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;

/**
 * The prompt for a two-factor code (login, change email) or for the account password. The dialog
 * stays open after OK until the caller dismisses it, so the server's answer on the code can be
 * shown in it (showError).
 */
public class TwoFactorHelper {

    /**
     * Receives what the user typed: a two-factor code or the password, by the prompt shown.
     */
    public interface TwoFactorCallback {
        default void onCodeEntered(String code) {
        }

        default void onPasswordEntered(String password) {
        }
    }

    private final Activity activity;
    private AlertDialog dialog;
    private MaterialEditText input;
    private boolean inProgress;

    public TwoFactorHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for the two-factor code; OK hands the code to the callback.
     */
    public void setCallback(TwoFactorCallback callback) {
        show(R.string.two_factor_dialog_title, R.string.two_factor_code_hint,
                InputType.TYPE_CLASS_NUMBER, callback, false);
    }

    /**
     * Asks for the account password; OK hands it to the callback.
     */
    public void requestPassword(TwoFactorCallback callback) {
        show(R.string.enter_password_dialog_title, R.string.password_hint_two_factor,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, callback, true);
    }

    private void show(int titleRes, int hintRes, int inputType, TwoFactorCallback callback, boolean password) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss();
        input = new MaterialEditText(activity);
        input.setId(R.id.two_factor_code);
        input.setHint(hintRes);
        input.setInputType(inputType);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((View v) -> {
            String text = input.getText() == null ? "" : input.getText().toString().trim();
            if (text.isEmpty()) {
                showError(activity.getString(R.string.error_empty_two_factor_code));
                return;
            }
            input.setError(null);
            if (password) {
                callback.onPasswordEntered(text);
            } else {
                callback.onCodeEntered(text);
            }
        });
        setInProgress(inProgress);
    }

    /**
     * While a code is being checked the OK button is disabled.
     */
    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        if (dialog != null && dialog.isShowing()) {
            Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setEnabled(!inProgress);
            }
        }
    }

    public void setLoading(boolean loading) {
        setInProgress(loading);
    }

    public void showError(String error) {
        if (input != null && isShowing()) {
            input.setError(error);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void close() {
        dismiss();
    }
}
