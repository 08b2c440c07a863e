package com.server.auditor.ssh.client.crypto.credentials;

import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import java.nio.charset.StandardCharsets;

/**
 * The account's API key in secure storage, under the entries LegacyStorageMigration moved the old
 * SA_* values to (named in the hex form PrefsKeyMigration gives every key).
 */
public final class ApiKeyStorage {

    private static final String USERNAME = "api_username";
    private static final String AUTHORIZATION = "api_authorization";
    private static final String SALT = "api_salt";
    private static final String HMAC_SALT = "api_hmac_salt";

    private ApiKeyStorage() {
    }

    private static String key(String name) {
        return HexUtils.normalize(HexUtils.stringToHex(name));
    }

    private static String readText(SecureStorage storage, String name) {
        return new String(storage.read(key(name), new byte[0]), StandardCharsets.UTF_8);
    }

    private static void writeText(SecureStorage storage, String name, String value) {
        if (value == null) {
            storage.remove(key(name));
        } else {
            storage.write(key(name), value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The stored key, or null when no account is signed in (no username or authorization).
     */
    public static ApiKey loadApiKey(SecureStorage storage) {
        String username = readText(storage, USERNAME);
        String authorization = readText(storage, AUTHORIZATION);
        if (username.isEmpty() || authorization.isEmpty()) {
            return null;
        }
        return new ApiKey(username, authorization, readText(storage, SALT), readText(storage, HMAC_SALT), null);
    }

    public static void saveApiKey(ApiKey apiKey, SecureStorage storage) {
        writeText(storage, USERNAME, apiKey.getUsername());
        writeText(storage, AUTHORIZATION, apiKey.getAuthorization());
        writeText(storage, SALT, apiKey.getBase64Salt());
        writeText(storage, HMAC_SALT, apiKey.getBase64HMacSalt());
    }
}
