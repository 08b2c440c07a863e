package com.server.auditor.ssh.client.onboarding;

/**
 * Keeps a reference to the welcome screen for delivery of the result callback.
 */
public final class WelcomeResultCallback implements g.d.a.b.f.c {
    private final WelcomeActivity activity;

    public WelcomeResultCallback(WelcomeActivity welcomeActivity) {
        this.activity = welcomeActivity;
    }

    @Override
    public final void a(g.d.a.b.f.h_2 result) {
        WelcomeActivity activity = this.activity;
    }
}
