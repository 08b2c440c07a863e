package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.lifecycle.MutableLiveData;

import com.server.auditor.ssh.client.app.migration.PreferencesMigrator;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.credentials.KeyStorageProvider;
import com.server.auditor.ssh.client.crypto.keystore.EncryptionSelector;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.pincode.PinCodeHelper;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * The app's one preference store: the default preference file, brought up to date by
 * PreferencesMigrator when it is first opened.
 */
public final class AppPreferences2 {
    private static AppPreferences2 instance;

    /**
     * The end-to-end key material of the signed-in account (kept in this store's secure storage).
     */
    public static final CryptoConfig cryptoConfig = new CryptoConfig();

    private final AppPreferences preferences;
    private final MutableLiveData<Boolean> syncInProgress = new MutableLiveData<>(false);
    private final ConnectionStatus connectionStatus = new ConnectionStatus();
    private SecureStorage secureStorage;

    private final Context context;

    private AppPreferences2(Context context) {
        this.context = context.getApplicationContext();
        preferences = PreferencesMigrator.migrate(
                new SharedPreferencesWrapper(PreferenceManager.getDefaultSharedPreferences(context)));
    }

    /**
     * Opens the store for the starting application, running the pending migrations.
     */
    static synchronized void open(Context context) {
        instance = new AppPreferences2(context);
    }

    public static synchronized AppPreferences2 getInstance() {
        if (instance == null) {
            open(TermiusApplication.getAppContext());
        }
        return instance;
    }

    public AppPreferences getPreferences() {
        return preferences;
    }

    /**
     * Whether a sync with the server is running now.
     */
    public MutableLiveData<Boolean> getSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Index of the app theme picked in the settings; 0 is the light theme.
     */
    public int getThemeId() {
        try {
            return Integer.parseInt(preferences.getString("app_theme", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isSwitchHotkeysEnabled() {
        return preferences.getBoolean("switch_hotkeys", false);
    }

    /**
     * Pro features are on while the account is on a paid plan.
     */
    public boolean isProModeActive() {
        return isPremium();
    }

    /**
     * Whether the key bar offers the extra control-key group (^C, ^D, ^Z, ^L).
     */
    public boolean isExtendedShortcutsEnabled() {
        return preferences.getBoolean("extended_shortcuts", false);
    }

    /**
     * Index of the key bar theme picked in the terminal settings; 0 is the light keyboard.
     */
    public int getKeyboardTheme() {
        try {
            return Integer.parseInt(preferences.getString("keyboard_theme", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isNewCryptoEnabled() {
        return preferences.getBoolean("new_crypto_enabled", false);
    }

    /**
     * The signed-in member's own public key (the personal key pair's public half), or null before
     * the key set-up stored one.
     */
    public byte[] getPublicKey() {
        return cryptoConfig.getRawKey();
    }

    /**
     * The account key of the signed-in user, or null when nobody is signed in. Kept under the names
     * the secure storage uses for it (api_username, api_authorization, api_salt, api_hmac_salt).
     */
    public ApiKey getApiKey() {
        String username = readSecret("api_username");
        String authorization = readSecret("api_authorization");
        if (username == null || authorization == null) {
            // a key kept in the preference file by an older install is taken into secure storage
            username = preferences.getString("api_username", null);
            authorization = preferences.getString("api_authorization", null);
            if (username == null || authorization == null) {
                return null;
            }
            ApiKey apiKey = new ApiKey(username, authorization, preferences.getString("api_salt", null),
                    preferences.getString("api_hmac_salt", null), null);
            setApiKey(apiKey);
            return apiKey;
        }
        return new ApiKey(username, authorization, readSecret("api_salt"),
                readSecret("api_hmac_salt"), null);
    }

    private static String secureName(String name) {
        return HexUtils.normalize(HexUtils.stringToHex(name));
    }

    private String readSecret(String name) {
        byte[] value = getSecureStorage().read(secureName(name), new byte[0]);
        return value.length == 0 ? null : new String(value, StandardCharsets.UTF_8);
    }

    private void writeSecret(String name, String value) {
        if (value == null) {
            getSecureStorage().remove(secureName(name));
        } else {
            getSecureStorage().write(secureName(name), value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stores the key the server gave on sign-in; null signs out.
     */
    public void setApiKey(ApiKey apiKey) {
        preferences.edit().remove("api_username").remove("api_authorization").remove("api_salt")
                .remove("api_hmac_salt").apply();
        if (apiKey == null) {
            writeSecret("api_username", null);
            writeSecret("api_authorization", null);
            writeSecret("api_salt", null);
            writeSecret("api_hmac_salt", null);
            return;
        }
        writeSecret("api_username", apiKey.getUsername());
        writeSecret("api_authorization", apiKey.getAuthorization());
        writeSecret("api_salt", apiKey.getBase64Salt());
        writeSecret("api_hmac_salt", apiKey.getBase64HMacSalt());
    }

    public boolean isLoggedIn() {
        return getApiKey() != null;
    }

    /**
     * Sync runs for every signed-in account.
     */
    public boolean isSyncEnabled() {
        return isLoggedIn();
    }

    /**
     * The account is in a team: the account fetch keeps key_is_team_owner only while it has one.
     */
    public boolean isTeamFeatureAvailable() {
        return preferences.contains("key_is_team_owner");
    }

    /** Sharing with the team needs sync and a team. */
    public boolean isSharingAvailable() {
        return isSyncEnabled() && isTeamFeatureAvailable();
    }

    public boolean isSharingEnabled() {
        return isTeamFeatureAvailable();
    }

    /** Shared groups may be picked and changed where sharing is available and on. */
    public boolean isSharingAllowed() {
        return isSharingAvailable() && isSharingEnabled();
    }

    public void setAccountType(String accountType) {
        preferences.edit().putString("account_type", accountType).apply();
    }

    /** The plan the server answered with, as the account type. */
    public void setPlanType(String planType) {
        setAccountType(planType);
    }

    public void setProMode(boolean proMode) {
        preferences.edit().putBoolean("pro_mode", proMode).apply();
    }

    /**
     * Whether the account is on a paid plan, as the plan check last stored it; nothing here grants
     * one.
     */
    public boolean isPremium() {
        return "Premium".equals(preferences.getString("account_type", "Free"));
    }

    /** Paid features (agent forwarding, proxies) are open on a paid plan only. */
    public boolean hasProFeatures() {
        return isPremium();
    }

    /** The editor rows of paid features (chaining hosts, agent forwarding, environment variables) open on a paid plan only. */
    public boolean isProFeatureAllowed() {
        return hasProFeatures();
    }

    /** Whether the terminal screen shows one tab per open session (on unless turned off). */
    public boolean isMultiTabEnabled() {
        return preferences.getBoolean("multi_tab_enabled", true);
    }

    /**
     * The secure storage the key-storage migrations set up: the key-storage preference file, with
     * the backend recorded for this install (or the current SDK's when none is recorded).
     */
    public synchronized SecureStorage getSecureStorage() {
        if (secureStorage == null) {
            AppPreferences settings = new KeyStorageProvider().createStorage(context);
            secureStorage = new EncryptionSelector().select(TermiusApplication.androidKeyStore(), settings,
                    settings.getInt("encrypted_storage_api_int", Build.VERSION.SDK_INT));
        }
        return secureStorage;
    }

    private static final String LOCAL_SECRET_KEY = HexUtils.normalize(HexUtils.stringToHex("local_secret_key"));

    /**
     * Takes the device's local secret key into secure storage when none is kept there yet.
     */
    public void loadKey(SecretKey key) {
        if (getSecureStorage().read(LOCAL_SECRET_KEY, null) == null) {
            saveKey(key);
        }
    }

    /**
     * Keeps the device's local secret key in secure storage.
     */
    public void saveKey(SecretKey key) {
        getSecureStorage().write(LOCAL_SECRET_KEY, key.getEncoded());
    }

    /**
     * Puts a new local secret key in the place of the kept one.
     */
    public void replaceKey(SecretKey key) {
        getSecureStorage().remove(LOCAL_SECRET_KEY);
        saveKey(key);
    }

    /**
     * Whether unlocking with a fingerprint was switched on in the security settings.
     */
    public boolean isBiometricEnabled() {
        String key = "7573655F746F7563685F6964";
        byte[] stored = getSecureStorage().read(key, (key + false).getBytes(StandardCharsets.UTF_8));
        return PinCodeHelper.parseFlagSuffix(new String(stored, StandardCharsets.UTF_8), key, false);
    }

    /**
     * Whether the server could be reached at the last check; "offline" when it could not.
     */
    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    // ---- the account screen ----

    /**
     * The preferences that hold the account's plan as the last account fetch stored it.
     */
    public AppPreferences getAccountStorage() {
        return preferences;
    }

    /**
     * The secure storage, as the account screen's services take it.
     */
    public SecureStorage getServiceHelper() {
        return getSecureStorage();
    }

    /**
     * The preference file as the account screen reads it (sync flags, last sync time).
     */
    public AppPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * The app theme picked in the settings; 0 is the light theme.
     */
    public int getTheme() {
        return getThemeId();
    }

    /**
     * Whether the account's email address has been confirmed, as the last account fetch stored it.
     */
    public boolean isEmailVerified() {
        return preferences.getBoolean("key_account_email_verified", false);
    }

    /**
     * Whether rows changed or deleted here have not reached the server yet.
     */
    public boolean hasUnsyncedData() {
        return getUnsyncedDataCount() > 0;
    }

    /**
     * How many rows were changed or deleted here and have not reached the server yet.
     */
    public int getUnsyncedDataCount() {
        int count = 0;
        for (com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract<?> adapter : App.getDatabase().getSyncedAdapters()) {
            count += adapter.getItemList("status != 0").size();
        }
        return count;
    }

    /** Whether the account owns its team (the rule editor lets only owners change shared rules). */
    public boolean isOwner() {
        return SessionStorage.getInstance().isTeamOwner();
    }

    public boolean hasUnsyncedChanges() {
        return hasUnsyncedData();
    }

    public static final class ConnectionStatus extends MutableLiveData<String> {
        public void update(String status) {
            postValue(status);
        }
    }
}
