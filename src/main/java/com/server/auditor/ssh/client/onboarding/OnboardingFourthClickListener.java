/*
 * Click listener that forwards each click, with the clicked view, to handleFourthClick on the
 * OnboardingActivity it was built with.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingFourthClickListener implements View.OnClickListener {
    private final OnboardingActivity activity;

    public OnboardingFourthClickListener(OnboardingActivity onboardingActivity) {
        this.activity = onboardingActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleFourthClick(view);
    }
}
