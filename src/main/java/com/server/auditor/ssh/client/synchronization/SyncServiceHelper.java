package com.server.auditor.ssh.client.synchronization;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUsernameResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeEmailModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Sends the account requests of the sign-in screens to the sync server, one after another on a
 * worker thread, and answers each on the main thread through
 * SyncCallbackResultReceiver.onServiceCallback(status, bundle). The bundle always carries
 * "bundle_action"; an error answer carries the raw body under "bundle_error_body" (and its first
 * message under "bundle_result_message"). Status -1 means the server could not be reached.
 */
public class SyncServiceHelper {
    public static final String ACTION_LOGIN = "action_login";
    public static final String ACTION_CHECK_TEAM_MEMBERSHIP = "action_check_team_membership";
    public static final String ACTION_RESET_PASSWORD = "action_reset_password";
    public static final String ACTION_CHECK_USERNAME = "action_check_username";
    public static final String ACTION_REGISTRATION = "action_registration";
    public static final String ACTION_REGISTRATION_FOR_TRIAL = "action_registration_for_trial";
    public static final String ACTION_CHANGE_EMAIL = "action_change_email";
    public static final String ACTION_LOGOUT = "action_logout";
    public static final String ACTION_FULL_SYNC = "action_full_sync";
    /** The conflicts of a refused upload (status 400), as the server's JSON list of BulkBadRequest. */
    public static final String BUNDLE_BULK_BAD_REQUESTS = "bundle_bulk_bad_requests";
    /** The preference holding the server's "now" of the last download. */
    public static final String LAST_SYNC_NOW = "last_sync_now";
    /** The account key of a successful login, as the server's JSON. */
    public static final String BUNDLE_API_KEY = "bundle_api_key";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int cancelGeneration;

    /**
     * Whether keys and passwords of identities are synced with the account (a setting).
     */
    public static boolean isIdentitySynced() {
        String key = TermiusApplication.getAppContext().getString(R.string.settings_key_sync_identities);
        return AppPreferences2.getInstance().getPreferences().getBoolean(key, false);
    }

    /**
     * 200/201 stores the account key (the user is signed in from then on) and hands it on under
     * BUNDLE_API_KEY; 487 asks for the two-factor code, 490 says the app is too old.
     */
    public void login(UserAuthModel user, SyncCallbackResultReceiver receiver) {
        send(ACTION_LOGIN, receiver, () -> RetrofitHelper.getSyncRestInterface().login(user), (response, data) -> {
            ApiKey apiKey = (ApiKey) response.body();
            if (apiKey != null) {
                AppPreferences2.getInstance().setApiKey(apiKey);
                data.putString(BUNDLE_API_KEY, new Gson().toJson(apiKey));
            }
        });
    }

    /**
     * 2xx tells whether the account belongs to a team ("bundle_is_team_member"), with the count of
     * this device's rows not yet synced ("bundle_unsynced_data_count").
     */
    public void checkTeamMembership(UserAuthModel user, SyncCallbackResultReceiver receiver) {
        send(ACTION_CHECK_TEAM_MEMBERSHIP, receiver,
                () -> RetrofitHelper.getSyncRestInterface().checkTeamMembership(user), (response, data) -> {
                    JsonObject body = (JsonObject) response.body();
                    data.putBoolean("bundle_is_team_member", body != null && body.has("is_team_member")
                            && body.get("is_team_member").getAsBoolean());
                    data.putInt("bundle_unsynced_data_count", AppPreferences2.getInstance().getUnsyncedDataCount());
                });
    }

    /**
     * 201 when the server has sent the reset instructions to the email.
     */
    public void resetPassword(String email, SyncCallbackResultReceiver receiver) {
        send(ACTION_RESET_PASSWORD, receiver,
                () -> RetrofitHelper.getSyncRestInterface().resetPassword(Collections.singletonMap("email", email)),
                null);
    }

    /**
     * 200 with "bundle_result" true when no account has the name yet.
     */
    public void checkUsername(String username, SyncCallbackResultReceiver receiver) {
        send(ACTION_CHECK_USERNAME, receiver,
                () -> RetrofitHelper.getSyncRestInterface().checkUsername(new CheckUsernameModel(username)),
                (response, data) -> {
                    CheckUsernameResponse body = (CheckUsernameResponse) response.body();
                    data.putBoolean("bundle_result", body != null && body.getResult());
                });
    }

    /**
     * 201 when the account is created.
     */
    public void register(User user, boolean trial, SyncCallbackResultReceiver receiver) {
        send(trial ? ACTION_REGISTRATION_FOR_TRIAL : ACTION_REGISTRATION, receiver,
                () -> RetrofitHelper.getSyncRestInterface().register(user), null);
    }

    /**
     * Sends the signed-in account's new email ("action_change_email"): 2xx gives "is_successful"
     * true; 487 (two-factor code needed or wrong) carries the model under "bundle_user_object".
     */
    public void changeEmail(ChangeEmailModel model, SyncCallbackResultReceiver receiver) {
        ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        send(ACTION_CHANGE_EMAIL, (code, data) -> {
            if (code == 487) {
                data.putParcelable("bundle_user_object", model);
            }
            if (receiver != null) {
                receiver.onServiceCallback(code, data);
            }
        }, () -> RetrofitHelper.getAuthSyncRestInterface(apiKey).changeEmail(model),
                (response, data) -> data.putBoolean("is_successful", true));
    }

    /**
     * Tells the server the signed-in account leaves this device ("action_logout"); the answer comes
     * whatever the server said, as the app signs out anyway.
     */
    public void logout(SyncCallbackResultReceiver receiver) {
        ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        send(ACTION_LOGOUT, receiver, () -> RetrofitHelper.getAuthSyncRestInterface(apiKey).logout(), null);
    }

    /**
     * Sends the rows changed here (bulk upload), then writes what the server has that is newer than the last
     * download into the database (bulk download). 200 when both went through; 400 when the server refused the
     * upload for the conflicts under BUNDLE_BULK_BAD_REQUESTS (nothing was downloaded); -1 when the server could
     * not be reached; 401 when nobody is signed in. The answer goes to the app itself, so cancel() leaves it.
     */
    public void fullSync(SyncCallbackResultReceiver receiver) {
        executor.execute(() -> {
            Bundle data = new Bundle();
            data.putString("bundle_action", ACTION_FULL_SYNC);
            int status;
            ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
            if (apiKey == null) {
                status = 401;
            } else {
                try {
                    new EncryptionHelper().checkEncryption();
                    SyncRestInterface rest = RetrofitHelper.getAuthSyncRestInterface(apiKey);
                    BulkApiAdapter bulk = new BulkApiAdapter(App.getDatabase());
                    BulkApiAdapter.UploadResult upload = bulk.upload(rest);
                    status = upload.status;
                    if (upload.conflicts != null) {
                        data.putString(BUNDLE_BULK_BAD_REQUESTS, new Gson().toJson(upload.conflicts));
                    } else if (upload.status >= 200 && upload.status < 300) {
                        android.content.SharedPreferences preferences = AppPreferences2.getInstance().getPreferences();
                        String now = bulk.download(rest, preferences.getString(LAST_SYNC_NOW, null));
                        preferences.edit().putString(LAST_SYNC_NOW, now).commit();
                        status = 200;
                    }
                } catch (IOException | RuntimeException e) {
                    status = -1;
                }
            }
            int code = status;
            mainHandler.post(() -> {
                if (receiver != null) {
                    receiver.onServiceCallback(code, data);
                }
            });
        });
    }

    /**
     * Answers of requests still under way are dropped.
     */
    public void cancel() {
        cancelGeneration++;
    }

    private interface CallFactory {
        Call<?> create();
    }

    private interface SuccessReader {
        void read(Response<?> response, Bundle data);
    }

    private void send(String action, SyncCallbackResultReceiver receiver, CallFactory factory,
                      SuccessReader successReader) {
        final int generation = cancelGeneration;
        executor.execute(() -> {
            Bundle data = new Bundle();
            data.putString("bundle_action", action);
            int status;
            try {
                Response<?> response = factory.create().execute();
                status = response.code();
                if (response.isSuccessful()) {
                    if (successReader != null) {
                        successReader.read(response, data);
                    }
                } else {
                    String errorBody = response.errorBody() != null ? response.errorBody().string() : "";
                    data.putString("bundle_error_body", errorBody);
                    String message = firstMessage(errorBody);
                    if (message != null) {
                        data.putString("bundle_result_message", message);
                    }
                }
            } catch (IOException | RuntimeException e) {
                status = -1;
            }
            int code = status;
            mainHandler.post(() -> {
                if (generation == cancelGeneration && receiver != null) {
                    receiver.onServiceCallback(code, data);
                }
            });
        });
    }

    /**
     * The first message of an error body: "detail", or the first entry of a field's list.
     */
    private static String firstMessage(String errorBody) {
        try {
            JsonObject body = new Gson().fromJson(errorBody, JsonObject.class);
            if (body == null) {
                return null;
            }
            if (body.has("detail") && body.get("detail").isJsonPrimitive()) {
                return body.get("detail").getAsString();
            }
            for (String field : body.keySet()) {
                if (body.get(field).isJsonArray() && body.getAsJsonArray(field).size() > 0) {
                    return body.getAsJsonArray(field).get(0).getAsString();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }
}
