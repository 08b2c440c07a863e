/*
 * Click listener that forwards each click to the static OnboardingActivity.handleFirstClick,
 * passing the activity it was built with and the view.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingFirstClickListener implements View.OnClickListener {
    private final OnboardingActivity activity;

    public OnboardingFirstClickListener(OnboardingActivity onboardingActivity) {
        this.activity = onboardingActivity;
    }

    @Override
    public final void onClick(View view) {
        OnboardingActivity.handleFirstClick(this.activity, view);
    }
}
