/*
 * Drives EncryptionSelector.select once with FakeAndroidKeyStore registered and once without, then
 * checks what it records in the "encrypted_storage_api_int" preference. It records the passed-in
 * 35 when a key store exists and 0 when it does not. With a key store, the stored value differs
 * from its plain Base64 and a second select reads it back. Without one, the value is plain Base64,
 * and the recorded 0 keeps later selects on PlainKeyStorage even after a key store appears.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.SharedPreferencesWrapper;
import com.server.auditor.ssh.client.crypto.HexUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class EncryptionSelectorTest {

    /**
     * Values are written and read under this hex-derived preference name, not under the plain
     * word.
     */
    private static final String USERNAME_KEY = HexUtils.normalize(HexUtils.stringToHex("api_username"));
    private final byte[] username = "user@example.com".getBytes(StandardCharsets.UTF_8);

    /** A key-storage file with no backend chosen yet (the app's start-up has already chosen one). */
    private AppPreferences secureFile() {
        AppPreferences file = new SharedPreferencesWrapper(RuntimeEnvironment.getApplication()
                .getSharedPreferences("termius_key_storage", Context.MODE_PRIVATE));
        // Clearing makes each test start with no recorded backend, so one test's choice cannot
        // carry into the next.
        file.edit().clear().commit();
        return file;
    }

    /** The device's key store, or null where the platform has none (as under Robolectric). */
    private static KeyStore androidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            return null;
        }
    }

    @After
    public void tearDown() {
        // Removing the provider after every test keeps the no-key-store test valid in whichever
        // order the tests run; removing a provider that is not registered does nothing.
        FakeAndroidKeyStore.uninstall();
    }

    @Test
    public void withTheKeyStoreValuesAreEncryptedAndComeBackEqual() {
        FakeAndroidKeyStore.install();
        AppPreferences file = secureFile();

        SecureStorage storage = new EncryptionSelector().select(androidKeyStore(), file, 35);
        storage.write(USERNAME_KEY, username);

        assertEquals(35, file.getInt("encrypted_storage_api_int", -1));
        String kept = file.getString(USERNAME_KEY, "");
        assertFalse(kept.isEmpty());
        assertFalse(kept.equals(Base64.encodeToString(username, Base64.NO_WRAP)));
        // The next start picks the same backend and reads the value back.
        SecureStorage next = new EncryptionSelector().select(androidKeyStore(), file, 35);
        // The fresh KeyStore object from androidKeyStore still sees the key made earlier, because
        // FakeAndroidKeyStore keeps its keys in one static map.
        assertArrayEquals(username, next.read(USERNAME_KEY, new byte[0]));
    }

    @Test
    public void withoutTheKeyStoreValuesAreBase64AndTheChoiceIsKept() {
        AppPreferences file = secureFile();
        // No provider is registered yet at this point, so this is null.
        KeyStore none = androidKeyStore();

        SecureStorage storage = new EncryptionSelector().select(none, file, 35);
        storage.write(USERNAME_KEY, username);

        assertTrue(storage instanceof PlainKeyStorage);
        assertEquals(0, file.getInt("encrypted_storage_api_int", -1));
        assertEquals(Base64.encodeToString(username, Base64.NO_WRAP), file.getString(USERNAME_KEY, ""));
        // Once plain, a key store appearing later does not switch the backend.
        FakeAndroidKeyStore.install();
        // A key store is now available, but the 0 already in the file decides the backend.
        SecureStorage next = new EncryptionSelector().select(androidKeyStore(), file, 35);
        assertTrue(next instanceof PlainKeyStorage);
        assertArrayEquals(username, next.read(USERNAME_KEY, new byte[0]));
    }
}
