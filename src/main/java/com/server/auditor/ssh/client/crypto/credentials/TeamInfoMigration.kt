package com.server.auditor.ssh.client.crypto.credentials

import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.keystore.SdkVersionException
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.security.auth.x500.X500Principal

class TeamInfoMigration : StorageMigration {

    /**
     * Moves team name and owner from plain prefs into secure storage. A blank or missing value is
     * left untouched. If put throws, the pending removals are never applied, so the plain copies
     * survive.
     */
    override fun migrate(store: KeyStore?, securePrefs: AppPreferences, prefs: AppPreferences) {
        val editor = prefs.edit()
        val storage = StorageFactory().create(store, securePrefs, Build.VERSION.SDK_INT)
        val teamName = prefs.getString("TEAM_INFO_NAME", "")

        if (!teamName.isNullOrEmpty()) {
            storage.put("team_info_name", teamName.toByteArray())
            editor.remove("TEAM_INFO_NAME")
        }

        val teamOwner = prefs.getString("TEAM_INFO_OWNER", "")

        if (!teamOwner.isNullOrEmpty()) {
            storage.put("team_info_owner", teamOwner.toByteArray())
            editor.remove("TEAM_INFO_OWNER")
        }

        // One apply for both removals, so each old key is dropped only after its value was stored.
        editor.apply()
    }

    private class StorageFactory {

        private val sdkKey = "encrypted_storage_api_int"

        // Falls back to unencrypted storage when the keystore-backed one cannot be initialized
        fun create(store: KeyStore?, prefs: AppPreferences, sdkInt: Int): SecureStorage {
            return runCatching {
                // The SDK level is recorded on first run and reused afterwards, so data stays
                // readable with the scheme it was written with after an OS upgrade.
                val storageApiInt = if (!prefs.contains(sdkKey)) {
                    prefs.edit().putInt(sdkKey, sdkInt).apply()
                    sdkInt
                } else prefs.getInt(sdkKey, sdkInt)
                if (storageApiInt > sdkInt) {
                    SdkVersionException(
                        "Actual sdk version is lower than currently uses " +
                                "${storageApiInt}/${sdkInt}."
                    )
                }
                when {
                    // A stored 0 pins the app to plain storage.
                    store == null || storageApiInt == 0 -> PlainStorage(prefs)
                    // Below M the keystore is used through an RSA key pair rather than an AES key.
                    storageApiInt < Build.VERSION_CODES.M -> KeyPairStorage(store, prefs)
                    else -> AesStorage(store, prefs)
                }.apply { init() }
            }.recover {
                // Any creation or init failure stores 0, so every later call goes straight to
                // plain storage.
                prefs.edit().putInt(sdkKey, 0).apply()
                PlainStorage(prefs).apply { init() }
            }.getOrThrow()
        }
    }

    /**
     * Base64 only, no encryption. A missing, empty or undecodable value yields defaultValue.
     */
    private class PlainStorage(
        private val prefs: AppPreferences
    ) : SecureStorage() {
        override fun getPrefs() = prefs

        override fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }

        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            val value = prefs.getString(key, "")
            return if (value.isNullOrEmpty()) {
                defaultValue
            } else {
                runCatching { value.decode() }.getOrDefault(defaultValue)
            }
        }

        override fun init() {}
        override fun put(key: String, value: ByteArray) {
            prefs.edit().putString(key, value.encode()).apply()
        }

        private fun ByteArray.encode() = Base64.encodeToString(this, Base64.NO_WRAP)
        private fun String.decode() = Base64.decode(this, Base64.NO_WRAP)
    }

    private class KeyPairStorage(
            private val keyStore: KeyStore,
            private val prefs: AppPreferences
    ) : SecureStorage() {

        private val alias = "termius_secret_key_pair_api21_v1"
        private var keyEntry: KeyStore.PrivateKeyEntry? = null
        /**
         * PKCS#1 v1.5 with a 3072-bit key limits each value to 384 - 11 = 373 bytes. A longer
         * value makes put throw.
         */
        private val transformation = "RSA/ECB/PKCS1Padding"

        override fun getPrefs() = prefs

        override fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }

        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            val value = prefs.getString(key, "")
            return if (value.isNullOrEmpty()) {
                defaultValue
            } else runCatching {
                value.decode().decrypt()
            }.getOrDefault(defaultValue)
        }

        override fun init() {
            if (!keyStore.isKeyEntry(alias)) {
                val start = GregorianCalendar()
                val end = GregorianCalendar()
                // The self-signed certificate is valid for 20 years from first init.
                end.add(GregorianCalendar.YEAR, 20)
                KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                    initialize(
                        KeyPairGeneratorSpec.Builder(TermiusApplication.getAppContext())
                            .setAlias(alias)
                            .setSubject(X500Principal("CN=$alias"))
                            .setKeySize(3072)
                            .setStartDate(start.time)
                            .setEndDate(end.time)
                            .setSerialNumber(BigInteger.valueOf(1337L))
                            .build()
                    )
                    generateKeyPair()
                }
            }
            keyEntry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            // Building a cipher here makes an unusable key fail during init, which the factory
            // turns into the plain-storage fallback.
            encryptCipher
        }

        override fun put(key: String, value: ByteArray) {
            prefs.edit().putString(key, value.encrypt().encode()).apply()
        }

        private fun ByteArray.encode() = Base64.encodeToString(this, Base64.NO_WRAP)
        private fun String.decode() = Base64.decode(this, Base64.NO_WRAP)

        private val decryptCipher: Cipher
            get() = Cipher.getInstance(transformation).also {
                it.init(Cipher.DECRYPT_MODE, keyEntry!!.privateKey)
            }

        private val encryptCipher: Cipher
            get() = Cipher.getInstance(transformation).also {
                it.init(Cipher.ENCRYPT_MODE, keyEntry!!.certificate.publicKey)
            }

        private fun ByteArray.decrypt(): ByteArray = decryptCipher.doFinal(this)
        private fun ByteArray.encrypt(): ByteArray = encryptCipher.doFinal(this)
    }

    private class AesStorage(
            private val keyStore: KeyStore,
            private val prefs: AppPreferences
    ) : SecureStorage() {

        class GcmCodec {

            /**
             * Width of the length prefix that precedes the IV.
             */
            private val ivLength = 1

            /**
             * Layout is [IV length byte][IV][ciphertext + tag]. With a 12-byte IV and 20 bytes
             * after it, the total is 1 + 12 + 20 = 33 bytes. An empty array throws on bytes[0],
             * and get turns that into defaultValue.
             */
            fun splitIvAndCiphertext(bytes: ByteArray): kotlin.Pair<ByteArray, ByteArray> {

                val ivIndex = ivLength
                val ivSize = bytes[0] //first byte indicates iv size
                val cipherTextIndex = ivIndex + ivSize

                val iv = bytes.copyOfRange(ivIndex, cipherTextIndex)
                val cipherText = bytes.copyOfRange(cipherTextIndex, bytes.size)
                return iv to cipherText
            }

            fun concatIvAndCiphertext(ciphertext: ByteArray, iv: ByteArray): ByteArray {
                // The IV length must fit in one signed byte, at most 127.
                val ivSize = iv.size.toByte()
                return byteArrayOf() + ivSize + iv + ciphertext
            }
        }

        private val alias = "termius_secret_key_api23_v1"
        private val transformation = "AES/GCM/NoPadding"
        private var keyEntry: KeyStore.SecretKeyEntry? = null
        private val gcm = GcmCodec()

        override fun getPrefs() = prefs

        private fun createGcmDecryptCipher(iv: ByteArray): Cipher =
            Cipher.getInstance(transformation).also {
                // A 128-bit tag means the ciphertext carries 16 extra bytes. A tampered or
                // wrong-key value fails doFinal, and get returns defaultValue.
                val spec = GCMParameterSpec(128, iv)
                it.init(Cipher.DECRYPT_MODE, keyEntry!!.secretKey, spec)
            }

        /**
         * No IV is passed, so the provider picks one. put reads it back from cipher.iv.
         */
        private fun createEncryptCipher(): Cipher = Cipher.getInstance(transformation).also {
            it.init(Cipher.ENCRYPT_MODE, keyEntry!!.secretKey)
        }

        private fun ByteArray.encode() = Base64.encodeToString(this, Base64.NO_WRAP)
        private fun String.decode() = Base64.decode(this, Base64.NO_WRAP)

        override fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }

        override fun get(key: String, defaultValue: ByteArray): ByteArray {
            val value = prefs.getString(key, "")
            return if (value.isNullOrEmpty()) {
                defaultValue
            } else runCatching {
                val (iv, ciphertext) = gcm.splitIvAndCiphertext(value.decode())
                createGcmDecryptCipher(iv).doFinal(ciphertext)
            }.getOrDefault(defaultValue)
        }

        override fun init() {
            // KeyGenParameterSpec and keystore AES keys need API 23, so this fails init and
            // triggers the fallback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                throw IllegalStateException("AES cipher in AndroidKeyStore supports only on Android M and above.")
            }
            if (!keyStore.isKeyEntry(alias)) {
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                val keyGenParameterSpec = KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                keyGenerator.init(keyGenParameterSpec)
                keyGenerator.generateKey()
            }
            keyEntry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
            // Fails here rather than on the first put if the key cannot encrypt.
            createEncryptCipher()
        }

        override fun put(key: String, value: ByteArray) {
            val cipher = createEncryptCipher()
            val encrypted = cipher.doFinal(value)
            val iv = cipher.iv
            val data = gcm.concatIvAndCiphertext(encrypted, iv).encode()
            prefs.edit().putString(key, data).apply()
        }
    }

}
