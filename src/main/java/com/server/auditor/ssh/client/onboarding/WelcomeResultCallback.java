/*
 * Play services task completion listener that holds the WelcomeActivity it was created for.
 */
package com.server.auditor.ssh.client.onboarding;

public final class WelcomeResultCallback implements com.google.android.gms.tasks.OnCompleteListener {
    private final WelcomeActivity activity;

    public WelcomeResultCallback(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    @Override
    public final void onComplete(com.google.android.gms.tasks.Task result) {
        WelcomeActivity activity = this.activity;
    }
}
