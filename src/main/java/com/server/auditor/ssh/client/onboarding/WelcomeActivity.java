/*
 * First onboarding screen, offering login, account creation, Google sign-in and a skip button, all
 * handled by onClick. Login and create-account open LoginActivity with request codes 4 and 3 and
 * disable their button until onResume enables it again. In onActivityResult, result 2 forwards the
 * credentials to TrialLoginActivity, and result 1 returns the data as RESULT_OK and finishes.
 * Skipping, pressing back, and results 1 and 2 all store true under ONBOARDING_KEY.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper;

public class WelcomeActivity extends TransparentStatusBarActivity
        implements View.OnClickListener {
    /**
     * Preference key set to true once onboarding has been completed or skipped.
     */
    public static String ONBOARDING_KEY = "onboarding";
    private com.google.android.gms.auth.api.signin.GoogleSignInClient googleSignInClient;
    private FirebaseAuth firebaseAuth;
    /**
     * Package-visible so that CheckUsernameCallback can dismiss it from its Retrofit responses.
     */
    ProgressDialogHelper progressDialog;

    @Override
    protected int getThemeId() {
        return 1;
    }

    /**
     * Hides the hint, the Google button and the "or" text, and relabels the create button to "get
     * started". onCreate calls it after the listeners are attached.
     */
    private void showWelcomeLayout() {
        SimpleDraweeView simpleDraweeView = findViewById(R.id.center_image);
        int padding = (int) getResources().getDimension(R.dimen.welcome_screen_left_right_image_padding);
        simpleDraweeView.setPadding(padding, 0, padding, 0);
        simpleDraweeView.setActualImageResource(R.drawable.devices_hero);
        findViewById(R.id.create_account_hint).setVisibility(View.GONE);
        findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.or_hint).setVisibility(View.GONE);
        MaterialButton materialButton = findViewById(R.id.create_account_button);
        materialButton.setText(R.string.get_started);
    }

    private void lockPortraitOnPhone() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void refreshHint() {
        updateCreateAccountHint();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lockPortraitOnPhone();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressDialog = new ProgressDialogHelper(getString(R.string.progressdialog_login));
        findViewById(R.id.login_button).setOnClickListener(this);
        findViewById(R.id.create_account_button).setOnClickListener(this);
        findViewById(R.id.google_sign_in_button).setOnClickListener(this);
        findViewById(R.id.finish_button).setOnClickListener(this);
        showWelcomeLayout();
    }

    /**
     * Shows the coloured create-account hint while keeping the Google button and the "or" text
     * hidden.
     */
    private void showSignedOutHints() {
        updateCreateAccountHint();
        findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
        findViewById(R.id.or_hint).setVisibility(View.GONE);
        findViewById(R.id.create_account_hint).setVisibility(View.VISIBLE);
    }

    /**
     * Only four views use this listener, so the default branch handles finish_button. It disables
     * that button against a second tap, records onboarding as done with a "Free" account, logs the
     * skip and closes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                startLogin();
                return;
            case R.id.google_sign_in_button:
                onGoogleSignInClicked();
                return;
            case R.id.create_account_button:
                startCreateAccount();
                return;
            default:
                View finishBtn = findViewById(R.id.finish_button);
                if (finishBtn != null)
                    finishBtn.setEnabled(false);

                AppPreferences.getInstance().getPreferences().edit()
                        .putBoolean(ONBOARDING_KEY, true).apply();

                AppPreferences.getInstance().setAccountType("Free");

                Analytics.getInstance().logOnboardingSkipped();
                finish();
        }
    }

    private void onGoogleSignInClicked() {
        progressDialog.show(this);
    }

    /**
     * Uses the same action, "future_type" 109 and request code 3 that CheckUsernameCallback uses
     * for registration.
     */
    private void startCreateAccount() {
        View createAccBtn = findViewById(R.id.create_account_button);
        if (createAccBtn != null)
            createAccBtn.setEnabled(false);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("sa_action_registration_for_trial");
        intent.putExtra("future_type", 109);
        startActivityForResult(intent, 3);
    }

    /**
     * Request code 4 marks a login. The button stays disabled until onResume.
     */
    private void startLogin() {
        View loginBtn = findViewById(R.id.login_button);
        if (loginBtn != null)
            loginBtn.setEnabled(false);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction("sa_action_login");
        startActivityForResult(intent, 4);
    }

    /**
     * Example: result 2 from request 3 opens TrialLoginActivity with the name and password from
     * data, using request code 4, so its later result 1 finishes this screen. Result 2 requires
     * non-null data. Result 3 from TrialLoginActivity matches neither branch, so this screen stays
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 || requestCode == 4) {
            if (resultCode == 2) {
                Intent intent = new Intent(this, TrialLoginActivity.class);
                intent.putExtra(TrialLoginActivity.NAME_EXTRA,
                        data.getStringExtra(TrialLoginActivity.NAME_EXTRA));
                intent.putExtra(TrialLoginActivity.PASSWORD_EXTRA,
                        data.getStringExtra(TrialLoginActivity.PASSWORD_EXTRA));

                AppPreferences.getInstance().getPreferences().edit()
                        .putBoolean(ONBOARDING_KEY, true)
                        .apply();

                startActivityForResult(intent, 4);

            }
            if (resultCode == 1) {
                setResult(Activity.RESULT_OK, data);
                AppPreferences.getInstance().getPreferences().edit()
                        .putBoolean(ONBOARDING_KEY, true)
                        .apply();

                finish();
            }
        }
    }

    /**
     * Records the same skip as the finish button before the default back handling closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        AppPreferences.getInstance().getPreferences().edit()
                .putBoolean(ONBOARDING_KEY, true)
                .apply();

        AppPreferences.getInstance().setAccountType("Free");

        Analytics.getInstance().logOnboardingSkipped();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Re-enables the buttons that were disabled when another screen was launched, so they work
     * again after returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View loginBtn = findViewById(R.id.login_button);
        if (loginBtn != null)
            loginBtn.setEnabled(true);

        View createAccBtn = findViewById(R.id.create_account_button);
        if (createAccBtn != null)
            createAccBtn.setEnabled(true);

        View finishBtn = findViewById(R.id.finish_button);
        if (finishBtn != null)
            finishBtn.setEnabled(true);
    }

    /**
     * Colours the last subStr.length() characters of the hint, so the hint must end with the
     * all-devices text and be at least as long. Example: a 50-character hint and an 11-character
     * substring colour characters 39 to 50.
     */
    private void updateCreateAccountHint() {
        TextView createAccountHint = findViewById(R.id.create_account_hint);
        if (createAccountHint != null) {
            String hint = getString(R.string.create_a_free_account_to_sync_your_data_to_all_devices);
            String subStr = getString(R.string.all_devices);
            int start = hint.length() - subStr.length();
            int end = hint.length();
            Spannable spannable = new SpannableStringBuilder(hint);
            int color = ContextCompat.getColor(createAccountHint.getContext(), R.color.alt_accent);
            CharacterStyle span = new ForegroundColorSpan(color);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            createAccountHint.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }
}
