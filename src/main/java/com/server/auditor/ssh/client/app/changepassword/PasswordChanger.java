package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Response;

/**
 * Changes the account's master password: the private key is encrypted again under the new password,
 * then the change goes to the server with the old and new password hashes and the re-encrypted key.
 * When the server refuses, the private key is encrypted under the old password again.
 */
public class PasswordChanger {
    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public PasswordChanger(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback hears, on the main thread: 200/201 changed, 400 wrong old password, -1 server
     * unreachable, 0 the keys could not be prepared, any other code a refusal.
     */
    public void changePassword(String newPassword, String oldPassword, ChangeResultCallback callback) {
        ApiKey apiKey = AppPreferences2.getInstance().getApiKey();
        if (apiKey == null) {
            deliver(callback, 0);
            return;
        }
        EncryptionHelper encryptionHelper = new EncryptionHelper();
        encryptionHelper.reGenerateEncryption(apiKey, newPassword,
                () -> send(encryptionHelper, apiKey, newPassword, oldPassword, callback),
                message -> deliver(callback, 0));
    }

    private void send(EncryptionHelper encryptionHelper, ApiKey apiKey, String newPassword, String oldPassword,
                      ChangeResultCallback callback) {
        String passphrase = AppPreferences2.cryptoConfig.getPassphrase();
        EncryptedPersonalKeySetRequest keySet = passphrase == null ? null
                : new EncryptedPersonalKeySetRequest(passphrase);
        ChangePasswordModel model = new ChangePasswordModel(HexUtils.hash(newPassword), HexUtils.hash(oldPassword),
                new ArrayList<>(), apiKey.getBase64Salt(), apiKey.getBase64HMacSalt(), null, keySet);
        int status;
        try {
            Response<ApiKey> response = RetrofitHelper.getAuthSyncRestInterface(apiKey).changePassword(model).execute();
            status = response.code();
            if (response.isSuccessful() && response.body() != null) {
                AppPreferences2.getInstance().setApiKey(response.body());
            }
        } catch (IOException e) {
            status = -1;
        }
        if (status != 200 && status != 201) {
            encryptionHelper.reGenerateEncryption(apiKey, oldPassword, () -> { }, message -> { });
        }
        deliver(callback, status);
    }

    private void deliver(ChangeResultCallback callback, int status) {
        mainHandler.post(() -> {
            if (!cancelled && !activity.isFinishing()) {
                callback.onComplete(status);
            }
        });
    }

    /**
     * Answers still to come are dropped.
     */
    public void cancel() {
        cancelled = true;
    }

    public interface ChangeResultCallback {
        void onComplete(int statusCode);
    }
}
