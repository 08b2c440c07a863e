/*
 * Retrofit callback for a username check started from WelcomeActivity, which owns the progress
 * dialog this callback dismisses on every outcome. A successful response whose body reports true
 * from getResult() opens LoginActivity for trial registration, and a body reporting false opens
 * plain login. Both pass the checked email as "sso_email". Failures, error statuses and empty
 * bodies only dismiss the dialog.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;

import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CheckUsernameCallback implements Callback<CheckUsernameResponse> {
    final WelcomeActivity activity;
    final String email;

    CheckUsernameCallback(WelcomeActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onFailure(Call<CheckUsernameResponse> call, Throwable th) {
        activity.progressDialog.dismiss();
    }


    @Override
    public void onResponse(Call<CheckUsernameResponse> call, Response<CheckUsernameResponse> response) {
        if (response.isSuccessful()) {
            String action;
            // Request codes 3 and 4 match the ones WelcomeActivity.onActivityResult handles. For
            // example, true opens registration with code 3, and false opens login with code 4.
            if (response.body() != null && response.body().getResult()) {
                activity.progressDialog.dismiss();
                action = "sa_action_registration_for_trial";
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setAction(action);
                intent.putExtra("sso_email", email);
                // Uses the same action, "future_type" value 109 and request code 3 as
                // WelcomeActivity.startCreateAccount.
                intent.putExtra("future_type", 109);
                activity.startActivityForResult(intent, 3);
            } else if (response.body() != null) {
                activity.progressDialog.dismiss();
                action = "sa_action_login";
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.setAction(action);
                intent.putExtra("sso_email", email);
                activity.startActivityForResult(intent, 4);
            } else {
                activity.progressDialog.dismiss();
            }
        } else {
            activity.progressDialog.dismiss();
        }
    }
}
