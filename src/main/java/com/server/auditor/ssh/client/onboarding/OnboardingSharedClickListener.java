/*
 * Stateless click listener shared through INSTANCE, since the constructor is private; each click
 * passes only the view to OnboardingActivity.access$3100.
 */
package com.server.auditor.ssh.client.onboarding;

import android.view.View;

public final class OnboardingSharedClickListener implements View.OnClickListener {
    public static final OnboardingSharedClickListener INSTANCE = new OnboardingSharedClickListener();

    private OnboardingSharedClickListener() {
    }

    @Override
    public final void onClick(View view) {
        OnboardingActivity.access$3100(view);
    }
}
