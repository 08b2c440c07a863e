/*
 * Click listener that forwards each click, with the clicked view, to handleFifthClick on the
 * OnboardingActivity it was built with.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingFifthClickListener implements View.OnClickListener {
    private final OnboardingActivity activity;

    public OnboardingFifthClickListener(OnboardingActivity onboardingActivity) {
        this.activity = onboardingActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.handleFifthClick(view);
    }
}
