package com.server.auditor.ssh.client.crypto.credentials

import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.HexUtils
import java.security.KeyStore

/**
 * Copies every string entry in preferences to a key built by HexUtils from the hex of the old
 * key's UTF-8 bytes, and removes the old key. Values that are not strings keep their original
 * keys.
 */
class PrefsKeyMigration : StorageMigration {

    override fun migrate(
        store: KeyStore?,
        preferences: AppPreferences,
        legacyPreferences: AppPreferences
    ) {
        // One editor gathers all puts and removals, and apply() at the end commits them together.
        val editor = preferences.edit()
        val entries = preferences.all
        // Re-store every string value under an encoded form of its key
        for (entry in entries) {
            val value = (entry.value as? String) ?: continue
            val key = entry.key

            val newKey = HexUtils.normalize(HexUtils.bytesToHex(key.toByteArray(Charsets.UTF_8)))
            editor.putString(newKey, value)
            editor.remove(key)
        }
        editor.apply()
    }

}
