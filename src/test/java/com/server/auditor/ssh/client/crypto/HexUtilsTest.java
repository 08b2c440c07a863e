package com.server.auditor.ssh.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class HexUtilsTest {

    @Test
    public void keyNamesPinMarkersAndPasswordsTakeOneFormEach() {
        // The breach service lists upper-case SHA-1 suffixes.
        assertEquals("0AFF", HexUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));

        // PrefsKeyMigration re-keys an entry to this form; PlainKeyStorage reaches the same entry.
        String migratedKey = HexUtils.normalize(HexUtils.bytesToHex("ab".getBytes(StandardCharsets.UTF_8)));
        assertEquals("6162", migratedKey);
        assertEquals(migratedKey, HexUtils.toKey("6162"));
        assertEquals(migratedKey, HexUtils.toKey("6162".toLowerCase()));

        // PinLockMigration writes normalize(...) and the PIN screen compares with encodePinCode(...).
        assertEquals(HexUtils.normalize("disabled_pin_code"), HexUtils.encodePinCode("disabled_pin_code"));
        assertEquals("1234", HexUtils.encodePinCode("1234"));
        // The pattern marker is kept in its hex form.
        assertEquals(HexUtils.stringToHex("disabled_lock_pattern"), HexUtils.encodeLockPattern("disabled_lock_pattern"));

        // The password as login, trial login and change of e-mail send it.
        String sent = HexUtils.hash("secret pw");
        assertEquals(64, sent.length());
        assertTrue(sent.matches("[0-9A-F]+"));
        assertFalse(sent.contains(HexUtils.stringToHex("secret pw")));
        assertEquals(HexUtils.hash(""), HexUtils.hash(null));
    }
}
