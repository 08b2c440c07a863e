package com.server.auditor.ssh.client.app;

import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * The app user's session: what changes when the user gets an account.
 */
public final class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    /**
     * A registered user has an account from now on, so the onboarding is over.
     */
    public void onUserRegistered() {
        AppPreferences2.getInstance().getPreferences().edit()
                .putBoolean(WelcomeActivity.ONBOARDING_KEY, true).apply();
    }

    public AppPreferences getSharedPreferences() {
        return AppPreferences2.getInstance().getPreferences();
    }

    public ApiKey getApiKey() {
        return AppPreferences2.getInstance().getApiKey();
    }
}
