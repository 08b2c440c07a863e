/*
 * Builds a legacy preferences file as an old version left it and runs KeyStorageMigrator on it.
 * The values are then read back through the SecureStorage that EncryptionSelector picks for the
 * same file. The test checks each value under its new name, the removal of each legacy key and the
 * final version of 5. It also checks that a second run does not overwrite a value changed after
 * the first.
 */
package com.server.auditor.ssh.client.crypto.credentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.SharedPreferencesWrapper;
import com.server.auditor.ssh.client.crypto.HexUtils;
import com.server.auditor.ssh.client.crypto.keystore.EncryptionSelector;
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class KeyStorageMigratorTest {

    /** The file as an old version left it: emptied of what the app's own start-up migration wrote. */
    private static AppPreferences file(String name) {
        // clear empties whatever app start-up already wrote to this file, including its version,
        // so the migrator starts from nothing.
        AppPreferences file = new SharedPreferencesWrapper(RuntimeEnvironment.getApplication()
                .getSharedPreferences(name, Context.MODE_PRIVATE));
        file.edit().clear().commit();
        return file;
    }

    private static String key(String name) {
        // Storage keys are the hex of the setting name in normalized form, the same form the test
        // reads back with.
        return HexUtils.normalize(HexUtils.stringToHex(name));
    }

    private static String text(SecureStorage storage, String name) {
        // The empty default makes a missing entry read as an empty string rather than fail.
        return new String(storage.read(key(name), new byte[0]), StandardCharsets.UTF_8);
    }

    /** An S3 value as the old app kept it: encrypted with the local secret. */
    private static String legacyEncrypt(byte[] secret, String value) throws Exception {
        // A 16-byte secret gives AES-128, and the same key is used for the cipher and for the
        // HMAC.
        SecretKeySpec key = new SecretKeySpec(secret, "AES");
        byte[] iv = new byte[16];
        // The IV is fixed, with one non-zero byte.
        iv[3] = 7;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        // The output starts with the 16-byte IV followed by the CBC ciphertext; the 11-byte
        // "AKIAEXAMPLE" pads to one 16-byte block.
        out.write(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // The HMAC-SHA256 covers the IV and the ciphertext written so far and adds 32 bytes, so
        // the example value becomes 64 bytes before Base64.
        out.write(mac.doFinal(out.toByteArray()));
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void oldPlainSettingsMoveIntoSecureStorageOnce() throws Exception {
        AppPreferences secure = file("termius_key_storage");
        AppPreferences legacy = file("legacy_default");
        byte[] localSecret = new byte[16];
        // The secret bytes are 0, 11, 22 and so on up to 165, and they are stored as lower-case
        // hex, so the migrator has to accept that case.
        for (int i = 0; i < localSecret.length; i++) localSecret[i] = (byte) (i * 11);
        legacy.edit()
                .putString("SA_USERNAME", "user@example.com")
                .putString("SA_KEY", "api-key-1")
                .putString("local_secret_key", HexUtils.bytesToHex(localSecret).toLowerCase())
                .putString("key_access_s3", legacyEncrypt(localSecret, "AKIAEXAMPLE"))
                .putString("TEAM_INFO_NAME", "Ops")
                .putString("pin_code_time", "15")
                .commit();

        // No Android KeyStore under Robolectric: the migrations fall back to plain storage.
        new KeyStorageMigrator(null, secure, legacy).migrate();

        // The store is read back through the same file the migrator wrote to.
        SecureStorage storage = new EncryptionSelector().select(null, secure, 35);
        assertEquals("user@example.com", text(storage, "api_username"));
        assertEquals("api-key-1", text(storage, "api_authorization"));
        // The local secret comes back as its raw bytes, not as the hex text it was stored as.
        assertArrayEquals(localSecret, storage.read(key("local_secret_key"), new byte[0]));
        // The S3 value is read back decrypted, so the migrator must have undone the legacy
        // encryption with the local secret.
        assertEquals("AKIAEXAMPLE", text(storage, "aws_access_key"));
        assertEquals("Ops", text(storage, "team_info_name"));
        assertEquals("15", text(storage, "pin_code_time"));
        // With neither a PIN nor a pattern set, both disabled markers are written.
        assertEquals(HexUtils.encodePinCode("disabled_pin_code"), text(storage, "pin_screen_intent_code"));
        // The pattern marker is compared in the form encodeLockPattern gives it.
        assertEquals(HexUtils.encodeLockPattern("disabled_lock_pattern"), text(storage, "pin_screen_lock_code"));
        // Each moved key must be gone from the legacy file; the key name is the failure message.
        for (String moved : new String[]{"SA_USERNAME", "SA_KEY", "local_secret_key", "key_access_s3", "TEAM_INFO_NAME", "pin_code_time"}) {
            assertFalse(moved, legacy.contains(moved));
        }
        // Version 5 is what marks the migrations as done.
        assertEquals(5, secure.getInt("preferences_version", 0));

        // A second run has nothing left to do and changes nothing.
        storage.write(key("api_username"), "changed".getBytes(StandardCharsets.UTF_8));
        // The second run finds version 5 and leaves the changed user name as it is.
        new KeyStorageMigrator(null, secure, legacy).migrate();
        assertEquals("changed", text(storage, "api_username"));
    }
}
