package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

/**
 * The Application (minimal here: it only makes itself reachable for code without a Context).
 */
public class TermiusApplication extends Application {

    private static TermiusApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TermiusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
