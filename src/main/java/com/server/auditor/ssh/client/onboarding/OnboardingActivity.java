package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;

/**
 * The screen a pro-only feature opens (the request code names the feature): it offers to create an
 * account or to sign in, and answers RESULT_OK once the user has signed in. It grants no plan.
 */
public class OnboardingActivity extends TransparentStatusBarActivity {

    private static final String EXTRA_FEATURE = "future_type";

    public static void start(Activity activity, int code) {
        Intent intent = new Intent(activity, OnboardingActivity.class);
        intent.putExtra(EXTRA_FEATURE, code);
        activity.startActivityForResult(intent, code);
    }

    public static void startForResult(Activity activity, int code) {
        start(activity, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        ((TextView) findViewById(R.id.onboarding_message)).setText(R.string.onboarding_pro_feature_message);
        findViewById(R.id.create_account_button).setOnClickListener(new OnboardingFirstClickListener(this));
        findViewById(R.id.login_button).setOnClickListener(new OnboardingSecondClickListener(this));
        findViewById(R.id.finish_button).setOnClickListener(new OnboardingThirdClickListener(this));
    }

    static void handleFirstClick(OnboardingActivity activity, View v) {
        activity.openLogin("sa_action_registration_for_trial", 3);
    }

    void handleSecondClick(View v) {
        openLogin("sa_action_login", 4);
    }

    void handleThirdClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void openLogin(String action, int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(action);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Sign-in (result 1) ends the screen with OK; a trial registration (result 2) goes on to its
     * sign-in with the name and password it hands over.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2 && data != null) {
            Intent intent = new Intent(this, TrialLoginActivity.class);
            intent.putExtra(TrialLoginActivity.NAME_EXTRA, data.getStringExtra(TrialLoginActivity.NAME_EXTRA));
            intent.putExtra(TrialLoginActivity.PASSWORD_EXTRA, data.getStringExtra(TrialLoginActivity.PASSWORD_EXTRA));
            startActivityForResult(intent, 4);
        } else if (resultCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
