package com.server.auditor.ssh.client.app;

import android.app.Application;

import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * The Application as the app's service locator. The manifest names its subclass
 * TermiusApplication, so both App.getInstance() and TermiusApplication.getInstance() answer the
 * running application.
 */
public abstract class App extends Application {
    private static App instance;
    private static final AppComponent appComponent = new AppComponent();

    public static App getInstance() {
        return instance;
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return appComponent.getSyncServiceHelper();
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
    }

    /**
     * The app-wide services that screens fetch through App.getAppComponent().
     */
    public static final class AppComponent {
        private SyncServiceHelper syncServiceHelper = new SyncServiceHelper();

        public synchronized SyncServiceHelper getSyncServiceHelper() {
            return syncServiceHelper;
        }

        /**
         * Drops the service helper, so the answers of requests still under way reach no screen.
         */
        public synchronized void reset() {
            syncServiceHelper.cancel();
            syncServiceHelper = new SyncServiceHelper();
        }
    }
}
