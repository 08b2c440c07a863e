package com.server.auditor.ssh.client.app;

import android.app.Application;

/**
 * The Application as the app's service locator. The manifest names its subclass
 * TermiusApplication, so both App.getInstance() and TermiusApplication.getInstance() answer the
 * running application.
 */
public abstract class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }
}
