/*
 * Checks AesGcmKeyStoreCipher over a key store served by FakeAndroidKeyStore and a
 * shared-preferences file. The written value must not be kept as its text or as its plain Base64.
 * A second instance must read it back, an altered stored payload must give the caller's default,
 * and remove must drop the entry.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class AesGcmKeyStoreCipherTest {

    private SharedPreferences preferences;
    private KeyStore keyStore;

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before KeyStore.getInstance looks up the
        // "AndroidKeyStore" type, or the lookup throws.
        FakeAndroidKeyStore.install();
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before any other call on it; the null stream gives an empty
        // store.
        keyStore.load(null);
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("termius_key_storage", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        FakeAndroidKeyStore.uninstall();
    }

    @Test
    public void storedValueComesBackEqualAndIsNotKeptInPlainText() {
        byte[] secret = "user@example.com".getBytes(StandardCharsets.UTF_8);
        SecureStorage storage = new AesGcmKeyStoreCipher(keyStore, preferences);
        // init runs before any write or read, on both instances in this test.
        storage.init();

        storage.write("api_username", secret);

        String kept = preferences.getString("api_username", null);
        assertNotNull(kept);
        assertFalse(kept.contains("user@example.com"));
        assertNotEquals(Base64.encodeToString(secret, Base64.NO_WRAP), kept);

        // A new storage over the same key store and file (the next app start) reads it back.
        SecureStorage reopened = new AesGcmKeyStoreCipher(keyStore, preferences);
        reopened.init();
        assertArrayEquals(secret, reopened.read("api_username", new byte[0]));

        // A changed ciphertext fails the GCM check and gives the default.
        byte[] payload = Base64.decode(kept, Base64.NO_WRAP);
        // XOR with 1 flips the lowest bit of the last byte, e.g. 0x5A becomes 0x5B; commit writes
        // at once, so the following read sees the altered string.
        payload[payload.length - 1] ^= 1;
        preferences.edit().putString("api_username", Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
        assertArrayEquals(new byte[]{9}, reopened.read("api_username", new byte[]{9}));

        reopened.remove("api_username");
        assertFalse(preferences.contains("api_username"));
        // After remove, read falls back to the default, here the single byte 1.
        assertEquals(1, reopened.read("api_username", new byte[]{1})[0]);
    }
}
