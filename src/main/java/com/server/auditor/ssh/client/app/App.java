package com.server.auditor.ssh.client.app;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.server.auditor.ssh.client.database.Database;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.RuleDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TelnetConfigApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ProxyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChainHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.groups.HostManager;

/**
 * The Application as the app's service locator. The manifest names its subclass
 * TermiusApplication, so both App.getInstance() and TermiusApplication.getInstance() answer the
 * running application. It holds the open database and hands out its adapters.
 */
public abstract class App extends Application {
    private static App instance;
    private static final AppComponent appComponent = new AppComponent();

    private Database database;
    private final MutableLiveData<Long> dataChanged = new MutableLiveData<>();
    private final MutableLiveData<String> syncStatus = new MutableLiveData<>();
    private final MutableLiveData<java.util.List<com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest>> mergeIssues =
            new MutableLiveData<>();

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
        registerActivityLifecycleCallbacks(new ResumedActivityTracker());
    }

    /** The activity in front, where the merge dialog of a sync conflict opens; null when none is. */
    private android.app.Activity resumedActivity;

    private final class ResumedActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(android.app.Activity activity) {
            resumedActivity = activity;
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(android.app.Activity activity) {
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {
        }
    }

    public static Database getDatabase() {
        App app = getInstance();
        synchronized (app) {
            if (app.database == null) {
                app.database = new Database(app);
            }
        }
        return app.database;
    }

    /** Tells the screens showing saved data to read it again. */
    public void refreshData() {
        dataChanged.postValue(System.currentTimeMillis());
    }

    /** Called after an SSH key was saved: the key goes to the server and the screens read again. */
    public void onSshKeysUpdated() {
        scheduleSync();
        refreshData();
    }

    /** Called after hosts were saved or moved. */
    public void notifyHostsChanged() {
        refreshData();
    }

    /** Changes each time saved data changed. */
    public LiveData<Long> getDataChanged() {
        return dataChanged;
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return getDatabase().getGroupAdapter();
    }

    public HostsDBAdapter getHostDBAdapter() {
        return getDatabase().getHostAdapter();
    }

    public SshConfigDBAdapter getSshConfigDBAdapter() {
        return getDatabase().getSshConfigAdapter();
    }

    public TelnetConfigDBAdapter getTelnetConfigDBAdapter() {
        return getDatabase().getTelnetConfigAdapter();
    }

    public ProxyDBAdapter getProxyDBAdapter() {
        return getDatabase().getProxyAdapter();
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return getDatabase().getIdentityAdapter();
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return getDatabase().getSshKeyAdapter();
    }

    public TagDBAdapter getTagDBAdapter() {
        return getDatabase().getTagAdapter();
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        return getDatabase().getTagHostAdapter();
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return getDatabase().getSnippetAdapter();
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return getDatabase().getChainHostsAdapter();
    }

    public RuleDBAdapter getRuleDBAdapter() {
        return getDatabase().getPfRuleAdapter();
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        return getDatabase().getShortcutsTrainAdapter();
    }

    public CompletionDBAdapter getCompletionDBAdapter() {
        return getDatabase().getCompletionAdapter();
    }

    public SshConfigApiAdapter getSshConfigApiAdapter() {
        return new SshConfigApiAdapter(getDatabase().getSshConfigAdapter());
    }

    public TelnetConfigApiAdapter getTelnetConfigApiAdapter() {
        return new TelnetConfigApiAdapter(getDatabase().getTelnetConfigAdapter());
    }

    public GroupApiAdapter getGroupApiAdapter() {
        return new GroupApiAdapter(getDatabase().getGroupAdapter());
    }

    public HostsApiAdapter getHostsApiAdapter() {
        return new HostsApiAdapter(getDatabase().getHostAdapter());
    }

    public TagApiAdapter getTagApiAdapter() {
        return new TagApiAdapter(getDatabase().getTagAdapter());
    }

    public TagHostApiAdapter getTagHostApiAdapter() {
        return new TagHostApiAdapter(getDatabase().getTagHostAdapter());
    }

    public ProxyApiAdapter getProxyApiAdapter() {
        return new ProxyApiAdapter(getDatabase().getProxyAdapter());
    }

    public SnippetApiAdapter getSnippetApiAdapter() {
        return new SnippetApiAdapter(getDatabase().getSnippetAdapter());
    }

    public IdentityApiAdapter getIdentityApiAdapter() {
        return new IdentityApiAdapter(getDatabase().getIdentityAdapter());
    }

    public ChainHostApiAdapter getChainHostApiAdapter() {
        return new ChainHostApiAdapter(getDatabase().getChainHostsAdapter());
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return new SshKeyApiAdapter(getDatabase().getSshKeyAdapter());
    }

    public com.server.auditor.ssh.client.synchronization.api.adapters.RuleApiAdapter getRulesRepository() {
        return new com.server.auditor.ssh.client.synchronization.api.adapters.RuleApiAdapter(getDatabase().getPfRuleAdapter());
    }

    /**
     * Brings the local state up to date with the server: reads the account in the background, checks
     * the account's encryption (the team key loaded, created or fetched) and syncs.
     */
    public void startFullSync() {
        AppServices.getInstance().fetchAccount();
        triggerSync();
    }

    /**
     * Syncs now when someone is signed in: the rows changed here go up, the server's changes come down into
     * the database. A refused upload posts its conflicts to getMergeIssues(), for the merge dialog.
     */
    public void triggerSync() {
        if (!AppPreferences2.getInstance().isLoggedIn()) {
            return;
        }
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            syncStatus.setValue("processing");
        } else {
            syncStatus.postValue("processing");
        }
        markSyncInProgress(true);
        getSyncServiceHelper().fullSync((status, data) -> {
            markSyncInProgress(false);
            String conflicts = data.getString(SyncServiceHelper.BUNDLE_BULK_BAD_REQUESTS);
            if (conflicts != null) {
                mergeIssues.setValue(java.util.Arrays.asList(new com.google.gson.Gson().fromJson(conflicts,
                        com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest[].class)));
                // the first conflict is put to the user; resolving it syncs again, which brings up the next
                if (resumedActivity != null && !mergeIssues.getValue().isEmpty()) {
                    new com.server.auditor.ssh.client.utils.mergeissue.MergeIssueDialog()
                            .show(resumedActivity, mergeIssues.getValue().get(0), getSyncServiceHelper());
                }
            }
            if (status == 200) {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                AppPreferences2.getInstance().getPreferences().edit()
                        .putString("last_sync_datetime", format.format(new java.util.Date())).apply();
                refreshData();
            }
            syncStatus.setValue(status == 200 ? "success" : status == -1 ? "offline" : "failed");
        });
    }

    /**
     * Sends this device's push token (as FcmTokenListener kept it) to the signed-in account in the
     * background; once the server has it, it needs no resending.
     */
    public void sendFcmPushToken() {
        com.server.auditor.ssh.client.synchronization.api.models.ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        byte[] token = AppPreferences2.getInstance().getSecureStorage()
                .read(com.server.auditor.ssh.client.notifications.PushTokenManager.TOKEN_KEY, new byte[0]);
        if (apiKey == null || token.length == 0) {
            return;
        }
        java.util.Map<String, String> body = java.util.Collections.singletonMap("push_token",
                new String(token, java.nio.charset.StandardCharsets.UTF_8));
        new Thread(() -> {
            try {
                if (com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper.getAuthSyncRestInterface(apiKey)
                        .sendPushToken(body).execute().isSuccessful()) {
                    AppPreferences2.getInstance().getPreferences().edit()
                            .putBoolean("is_need_resend_fcm_push_token", false).apply();
                }
            } catch (java.io.IOException e) {
                // Offline: the token stays marked for resending.
            }
        }, "push-token").start();
    }

    /** The sync_in_progress flag, and the LiveData that the account screens observe, follow a running sync. */
    private static void markSyncInProgress(boolean inProgress) {
        AppPreferences2.getInstance().getPreferences().edit().putBoolean("sync_in_progress", inProgress).apply();
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            AppPreferences2.getInstance().getSyncInProgress().setValue(inProgress);
        } else {
            AppPreferences2.getInstance().getSyncInProgress().postValue(inProgress);
        }
    }

    /** Syncs after a local change. */
    public void scheduleSync() {
        triggerSync();
    }

    /** The sync settings changed (e.g. whether identities are synced): sync again. */
    public void onSyncSettingsChanged() {
        triggerSync();
    }

    /** "processing", then "success", "offline" or "failed" for each sync. */
    public LiveData<String> getSyncStatus() {
        return syncStatus;
    }

    /** The conflicts of the last refused upload. */
    public LiveData<java.util.List<com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest>> getMergeIssues() {
        return mergeIssues;
    }

    public HostManager createHostManager(SyncServiceHelper syncServiceHelper) {
        return new HostManager(getDatabase(), syncServiceHelper);
    }

    private SyncCallbackResultReceiver serviceCallbackReceiver;

    /**
     * The screen that hears the answers of account requests started away from it (the account
     * screen while it is shown); null when none.
     */
    public void setServiceCallbackReceiver(SyncCallbackResultReceiver receiver) {
        serviceCallbackReceiver = receiver;
    }

    /**
     * Sends the change of the account's email (with the two-factor code once it is given); the
     * answer goes to the screen set with setServiceCallbackReceiver.
     */
    public void onEmailChangeRequested(ChangeEmailModel model) {
        getSyncServiceHelper().changeEmail(model, serviceCallbackReceiver);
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
