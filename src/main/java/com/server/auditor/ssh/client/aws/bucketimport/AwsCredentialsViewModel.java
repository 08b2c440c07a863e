/*
 * Holds the AWS access key, secret key, region and one saved setting as LiveData, shared by the
 * fragments and the dialog of one activity, and loads them from secure storage when it is created.
 * Values are stored as UTF-8 bytes under four fixed keys. Fragments observe the LiveData, the
 * region dialog writes the region, and saveKeys, saveAll and forgetAll write to or clear storage.
 * The save-credentials flag lives only in memory.
 */
package com.server.auditor.ssh.client.aws.bucketimport;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import kotlin.text.Charsets;

public final class AwsCredentialsViewModel extends ViewModel {

    private final MutableLiveData<String> accessKey = new MutableLiveData<>();
    private final MutableLiveData<String> secretKey = new MutableLiveData<>();
    private final MutableLiveData<String> region = new MutableLiveData<>();
    /**
     * Exposed through getBucketName; read from and saved under the third storage key.
     */
    private final MutableLiveData<String> savedSetting = new MutableLiveData<>();

    /**
     * Never read from or written to storage, so it starts as true in each new view model.
     */
    private boolean saveCredentials;

    public AwsCredentialsViewModel() {
        saveCredentials = true;

        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        // The empty default means a missing entry yields an empty string, never null.
        byte[] accessArr = secureStorage.read("613537C447A8182B3109229DB0C8", new byte[0]);
        String access = new String(accessArr, Charsets.UTF_8);

        byte[] secretArr = secureStorage.read("61CEEB4A59130A82D768BC147474", new byte[0]);
        String secret = new String(secretArr, Charsets.UTF_8);

        byte[] settingArr = secureStorage.read("6177735F73335F6275636B65745F6E616D65", new byte[0]);
        String setting = new String(settingArr, Charsets.UTF_8);

        byte[] regionArr = secureStorage.read("6177735F73335F726567696F6E5F6E616D65", new byte[0]);
        String savedRegion = new String(regionArr, Charsets.UTF_8);

        this.accessKey.setValue(access);
        this.secretKey.setValue(secret);
        this.savedSetting.setValue(setting);
        // An empty stored region, as on a first run or after forgetAll, falls back to the SDK's
        // default region name.
        if (!TextUtils.isEmpty(savedRegion)) {
            this.region.setValue(savedRegion);
        } else {
            this.region.setValue(Regions.DEFAULT_REGION.getName());
        }
    }

    /**
     * Writes all four values to storage but leaves the LiveData unchanged; none of the arguments
     * may be null, since getBytes is called on each.
     */
    public void saveAll(String access, String secret, String setting, String region) {
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        secureStorage.write("613537C447A8182B3109229DB0C8", access.getBytes(Charsets.UTF_8));
        secureStorage.write("61CEEB4A59130A82D768BC147474", secret.getBytes(Charsets.UTF_8));
        secureStorage.write("6177735F73335F6275636B65745F6E616D65", setting.getBytes(Charsets.UTF_8));
        secureStorage.write("6177735F73335F726567696F6E5F6E616D65", region.getBytes(Charsets.UTF_8));
    }

    public void setSaveCredentials(boolean saveCredentials) {
        this.saveCredentials = saveCredentials;
    }

    /**
     * Writes only the two keys; the stored region and setting keep their values and the LiveData
     * is not touched.
     */
    public void saveKeys(String accessKey, String secretKey){
        SecureStorage secureStorage = AppPreferences2.getInstance().getSecureStorage();
        secureStorage.write("613537C447A8182B3109229DB0C8", accessKey.getBytes(Charsets.UTF_8));
        secureStorage.write("61CEEB4A59130A82D768BC147474", secretKey.getBytes(Charsets.UTF_8));
    }

    public void forgetAll() {
        AwsCredentialsUtils.clearStoredCredentials();
        accessKey.setValue("");
        secretKey.setValue("");
        // The region becomes empty here, not the default; the default is applied only when a new
        // view model reads empty storage.
        region.setValue("");
        savedSetting.setValue("");
        saveCredentials = true;
    }

    public MutableLiveData<String> getAccessKey() {
        return accessKey;
    }

    public MutableLiveData<String> getRegion() {
        return region;
    }

    public MutableLiveData<String> getSecretKey() {
        return secretKey;
    }

    public MutableLiveData<String> getBucketName() {
        return savedSetting;
    }

    public boolean isSaveCredentials() {
        return saveCredentials;
    }
}
