package com.server.auditor.ssh.client.aws.bucketimport;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.e0;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import l.j0.d;

/**
 * Shared per activity by the import fragment and the region dialog. The constructor reads
 * SecureStorage on the calling thread.
 */
public final class AwsCredentialsViewModel extends ViewModel {

    private final e0<String> accessKey = new e0<>();
    private final e0<String> secretKey = new e0<>();
    private final e0<String> region = new e0<>();
    private final e0<String> savedSetting = new e0<>();

    private boolean saveCredentials;

    public AwsCredentialsViewModel() {
        // forgetAll restores this same default.
        saveCredentials = true;

        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        // A missing entry returns the empty default, so each value starts as empty text rather
        // than null.
        byte[] accessArr = secureStorage.getValue("6150B9DD15CA7CE6C1BE16FFDD83", new byte[0]);
        String access = new String(accessArr, d.a);

        byte[] secretArr = secureStorage.getValue("617F64535997E3A43AE129A5C868", new byte[0]);
        String secret = new String(secretArr, d.a);

        byte[] settingArr = secureStorage.getValue("6177735F73335F6275636B65745F6E616D65", new byte[0]);
        String setting = new String(settingArr, d.a);

        byte[] regionArr = secureStorage.getValue("6177735F73335F726567696F6E5F6E616D65", new byte[0]);
        String savedRegion = new String(regionArr, d.a);

        this.accessKey.b(access);
        this.secretKey.b(secret);
        this.savedSetting.b(setting);
        // An empty saved region falls back to Regions.DEFAULT_REGION.
        if (!TextUtils.isEmpty(savedRegion)) {
            this.region.b(savedRegion);
        } else {
            this.region.b(Regions.DEFAULT_REGION.getName());
        }
    }

    /**
     * A null argument throws at its getBytes call, after the earlier values are already written.
     */
    public void saveAll(String access, String secret, String setting, String region) {
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        secureStorage.putValue("6150B9DD15CA7CE6C1BE16FFDD83", access.getBytes(d.a));
        secureStorage.putValue("617F64535997E3A43AE129A5C868", secret.getBytes(d.a));
        secureStorage.putValue("6177735F73335F6275636B65745F6E616D65", setting.getBytes(d.a));
        secureStorage.putValue("6177735F73335F726567696F6E5F6E616D65", region.getBytes(d.a));
    }

    public void setSaveCredentials(boolean saveCredentials) {
        this.saveCredentials = saveCredentials;
    }

    /**
     * Writes only the two keys and leaves the other two entries as they are.
     */
    public void saveKeys(String accessKey, String secretKey){
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        secureStorage.putValue("6150B9DD15CA7CE6C1BE16FFDD83", accessKey.getBytes(d.a));
        secureStorage.putValue("617F64535997E3A43AE129A5C868", secretKey.getBytes(d.a));
    }

    public void forgetAll() {
        AwsCredentialsUtils.clearStoredCredentials();
        accessKey.b("");
        secretKey.b("");
        // Region becomes empty rather than the default region the constructor would use.
        region.b("");
        savedSetting.b("");
        saveCredentials = true;
    }

    public e0<String> getAccessKey() {
        return accessKey;
    }

    public e0<String> getRegion() {
        return region;
    }

    public e0<String> getSecretKey() {
        return secretKey;
    }

    public e0<String> getSavedSetting() {
        return savedSetting;
    }

    public boolean isSaveCredentials() {
        return saveCredentials;
    }
}
