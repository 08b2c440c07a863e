/*
 * Finishes a login using the name and password handed in through intent extras. The login button
 * and the back key both go to onLoginRequested. startLogin then shows progress, hashes the
 * password, registers a push token and asks SyncServiceHelper to log in with this activity as
 * receiver. Results return through onServiceCallback into handleLoginAction. After a 200 or 201
 * login, onSessionReady generates encryption keys, then TrialLoginKeyCallback closes the screen
 * with result 1 or 3, or TrialLoginErrorCallback shows an error. userName, password and isTrial
 * are set in startLogin and read by the later steps.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.valmenex.termius.libtermius.wrappers.SessionManager;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.navigation.TransparentStatusBarActivity;
import com.server.auditor.ssh.client.notifications.PushTokenManager;
import com.server.auditor.ssh.client.notifications.PushTokenManagerFactory;
import com.server.auditor.ssh.client.synchronization.ResetHeaderEvent;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.mergeissue.ProgressDialogHelper;

public class TrialLoginActivity extends TransparentStatusBarActivity
        implements SyncCallbackResultReceiver {

    /**
     * Extra keys shared with WelcomeActivity, which fills only NAME_EXTRA and PASSWORD_EXTRA.
     * Without IS_TRIAL_EXTRA, isTrial reads as false.
     */
    public static String NAME_EXTRA = "name";
    public static String PASSWORD_EXTRA = "password";
    public static String IS_TRIAL_EXTRA = "is_trial";


    private SwitchCompat syncSwitch;
    private View loginButton;
    private ProgressDialogHelper progressDialog;

    private String userName;
    private String password;
    private boolean isTrial;

    /**
     * True once key generation has started after a successful login, and reset by showLoginError.
     * While it is set, unrelated service callbacks do not close the screen.
     */
    private boolean loginInProgress = false;

    /**
     * Static entry point that TrialLoginKeyCallback uses to reach the private finishWithResult.
     */
    public static void finishLogin(TrialLoginActivity activity) {
        activity.finishWithResult();
    }

    /**
     * Each toggle is written at once under the sync-identities settings key. The stored value is
     * not read back into the switch.
     */
    private void setupSyncSwitch() {
        syncSwitch = findViewById(R.id.syncSwitch);
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences preferences = AppPreferences.getInstance().getPreferences();
                String key = getString(R.string.settings_key_sync_identities);
                preferences.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    /**
     * The title string is parsed as HTML. The login button goes through the same guard as the back
     * key.
     */
    private void setupViews() {
        String title = getString(R.string.lucky_day_title);
        //noinspection deprecation
        ((TextView) findViewById(R.id.title)).setText(Html.fromHtml(title));

        syncSwitch = findViewById(R.id.syncSwitch);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginRequested();
            }
        });
    }

    /**
     * Runs before super.onCreate in onCreate, so the orientation request comes before the layout
     * is set.
     */
    private void lockPortraitOnPhone() {
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns early when already logged in, so repeated taps or back presses after login start
     * nothing. The promo flag is removed before every new attempt.
     */
    private void onLoginRequested() {
        if (AppPreferences.getInstance().isLoggedIn())
            return;

        AppPreferences.getInstance().getPreferences()
                .edit()
                .remove("IS_TRIAL_PROMO_SHOWED")
                .apply();

        startLogin();
    }

    /**
     * Result 1 means a normal login and 3 means trial. WelcomeActivity finishes itself only on
     * result 1.
     */
    private void finishWithResult() {
        SessionManager.getInstance().disconnectAllSessions();
        App.getInstance().startFullSync();
        if (!isTrial) {
            setResult(1);
        } else {
            setResult(3);
        }

        finish();
    }

    /**
     * Builds a Credential from the userName and password that startLogin stored. It returns
     * without saving when the newly built client reports that it is not connected.
     */
    private void requestCredentialSave() {
        Credential.Builder credentialBuilder = new Credential.Builder(userName);
        credentialBuilder.setPassword(password);
        Credential credential = credentialBuilder.build();

        com.google.android.gms.common.api.GoogleApiClient.Builder clientBuilder = new com.google.android.gms.common.api.GoogleApiClient.Builder(this);
        clientBuilder.addApi(com.google.android.gms.auth.api.Auth.CREDENTIALS_API);
        com.google.android.gms.common.api.GoogleApiClient apiClient = clientBuilder.build();

        if (credential == null || !apiClient.isConnected()) {
            return;
        }

        // The callbacks only read the status message; success and failure leave the login flow
        // unchanged.
        com.google.android.gms.auth.api.Auth.CredentialsApi.save(apiClient, credential).setResultCallback(new ResolvingResultCallbacks(this, 1) {
            @Override
            public void onUnresolvableFailure(Status status) {
                status.getStatusMessage();
            }

            @Override
            public void onSuccess(com.google.android.gms.common.api.Result result) {
                handleStatus((Status) result);
            }

            public void handleStatus(Status status) {
                status.getStatusMessage();
            }
        });
    }

    /**
     * The dialog is shown only if it is not already showing, so repeated requests do not stack
     * dialogs. The request carries HexUtils.hash(password), while the raw password is kept in the
     * field for key generation later.
     */
    private void startLogin() {
        if (!progressDialog.isShowing()) {
            progressDialog.show(this);
        }

        userName = getIntent().getStringExtra(NAME_EXTRA);
        password = getIntent().getStringExtra(PASSWORD_EXTRA);
        isTrial = getIntent().getBooleanExtra(IS_TRIAL_EXTRA, false);

        UserAuthModel user = new UserAuthModel(userName, HexUtils.hash(password));

        App.getAppComponent().reset();

        // The push token is set on the model before the login call, so it travels with the
        // request. Registration uses this activity as context.
        PushTokenManager pushTokenManager = PushTokenManagerFactory.create(this);
        String token = pushTokenManager.getToken();
        user.setPushToken(token);
        pushTokenManager.register(this);
        App.getAppComponent().getSyncServiceHelper().login(user, this);
    }

    /**
     * The API key comes from the result bundle's JSON when present and otherwise from the key
     * stored in AppPreferences2. generateEncryption receives the raw password and reports through
     * the two listeners passed in.
     */
    protected void onSessionReady(Bundle args, KeyStoreCallbacks.KeyStoredListener keyStoredListener, EncryptionHelper.StatusListener statusListener) {
        requestCredentialSave();
        App.getAppComponent().reset();

        String username = userName;
        String password = this.password;

        String apiKeyJson = args != null ? args.getString(SyncServiceHelper.BUNDLE_API_KEY) : null;
        ApiKey apiKey = apiKeyJson != null
                ? new Gson().fromJson(apiKeyJson, ApiKey.class)
                : AppPreferences2.getInstance().getApiKey();
        new EncryptionHelper().generateEncryption(apiKey, password, keyStoredListener, statusListener);
    }

    /**
     * Example: "action_login" with 201 logs analytics, resets the header and starts key
     * generation. With 490 it opens SshNavigationDrawerActivity with VIEW_OUTDATE_ALERT on a
     * cleared stack and closes. Any other action or code closes the screen unless key generation
     * is already running.
     */
    protected void handleLoginAction(String action, int resultCode, Bundle data) {
        if (action.equals("action_login") &&
                (resultCode == 200 ||
                        resultCode == 201)) {

            Analytics.getInstance().logLogin(userName, data);

            EventBus.getInstance().post(new ResetHeaderEvent());
            loginInProgress = true;
            onSessionReady(data,
                    new TrialLoginKeyCallback(this),
                    new TrialLoginErrorCallback(this)
            );
        } else if (action.equals("action_login") &&
                resultCode == 490) {
            Intent intent = new Intent(this, SshNavigationDrawerActivity.class);
            intent.setAction("VIEW_OUTDATE_ALERT");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        } else if (!loginInProgress) {
            finish();
        }
    }

    /**
     * Clearing loginInProgress lets a later unrelated callback close the screen again. The dialog
     * has a single OK button with no action.
     */
    public void showLoginError(String message) {
        progressDialog.dismiss();
        loginInProgress = false;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle("Login")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    protected int getThemeId() {
        super.getThemeId();
        return 1;
    }

    /**
     * super is not called, so back never simply leaves; it starts the login instead, unless the
     * user is already logged in.
     */
    @Override
    public void onBackPressed() {
        onLoginRequested();
    }

    /**
     * progressDialog is created here, and startLogin depends on it, so clicks before onCreate
     * completes are not expected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        lockPortraitOnPhone();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_login);

        setupSyncSwitch();
        setupViews();

        String progressMessage = getResources().getString(R.string.progressdialog_login);
        progressDialog = new ProgressDialogHelper(progressMessage);
    }

    /**
     * A dialog still showing is dismissed before the window goes away, and the app component is
     * reset after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
        App.getAppComponent().reset();
    }

    /**
     * The int argument is the result code, for example 200 or 490, while "bundle_action" in the
     * bundle names the operation. A null bundle or a missing action is ignored.
     */
    @Override
    public void onServiceCallback(int action, Bundle data) {
        if (data == null || data.getString("bundle_action") == null)
            return;

        String operationAction = data.getString(
                "bundle_action");

        if (operationAction == null)
            return;

        handleLoginAction(operationAction, action, data);
    }
}
