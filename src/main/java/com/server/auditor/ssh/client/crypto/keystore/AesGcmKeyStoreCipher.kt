/*
 * Keeps each value encrypted with AES-256-GCM under a key generated inside the Android KeyStore,
 * and stores the Base64 result in the given preference file. init must run first: it creates the
 * key on first use and loads it into secretKeyEntry, which both cipher factories dereference.
 * write encrypts with a fresh cipher and puts that cipher's IV in front of the ciphertext. read
 * splits the payload and decrypts with the same IV, returning the caller's default when the entry
 * is missing or any step fails.
 */
package com.server.auditor.ssh.client.crypto.keystore

import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

class AesGcmKeyStoreCipher(private val keyStore: KeyStore, private val preferences: SharedPreferences) :
    SecureStorage() {
    private val alias = "termius_secret_key_api23_v1"
    private val transformation = "AES/GCM/NoPadding"
    /**
     * Null until init runs. A write before init throws, while a read before init returns its
     * default because read catches every error.
     */
    private var secretKeyEntry: KeyStore.SecretKeyEntry? = null
    private val payloadCodec = GcmPayloadCodec()

    private fun encodeBase64(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decodeBase64(text: String): ByteArray {
        return Base64.decode(text, Base64.NO_WRAP)
    }

    override fun getPreferences(): SharedPreferences {
        return preferences
    }

    override fun write(key: String, bytes: ByteArray) {
        val cipher = createEncryptCipher()
        val encrypted = cipher.doFinal(bytes)
        // GCM takes a new random IV for each encrypt cipher, so the IV is stored with the data.
        // For example, a 12-byte IV and 20 bytes of data (36 with the 16-byte tag) give a 49-byte
        // payload.
        val dataIv = payloadCodec.packIvAndData(encrypted, cipher.iv)
        getPreferences().edit().putString(key, encodeBase64(dataIv)).apply()
    }

    override fun read(key: String, bytes: ByteArray): ByteArray {
        var result = bytes
        val encrypted = getPreferences().getString(key, "")
        if (encrypted.isNullOrEmpty()) return result
        try {
            val (iv, data) = payloadCodec.splitIvAndData(decodeBase64(encrypted))
            result = createDecryptCipher(iv).doFinal(data)
        } catch (err: Throwable) {
            // ignore
        }
        return result
    }

    override fun remove(key: String) {
        getPreferences().edit().remove(key).apply()
    }

    override fun init() {
        // Throwing here lets the selector fall back to another backend.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw IllegalStateException("AES cipher in AndroidKeyStore supports only on Android M and above.")

        if (!keyStore.isKeyEntry(alias)) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val specBuilder = KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
            keyGenerator.init(specBuilder.build())
            keyGenerator.generateKey()
        }

        secretKeyEntry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
        // Building one cipher here checks that the loaded key can be used, so a bad key makes init
        // fail.
        createEncryptCipher()
    }

    private fun createEncryptCipher(): Cipher {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeyEntry!!.secretKey)
        return cipher
    }

    private fun createDecryptCipher(iv: ByteArray): Cipher {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, secretKeyEntry!!.secretKey, GCMParameterSpec(128, iv))
        return cipher
    }

    // Payload layout: [iv size (1 byte)][iv][encrypted data]
    private class GcmPayloadCodec {
        /**
         * This is the size of the one-byte length header, which is also the offset where the IV
         * starts. In splitIvAndData it is shadowed by the length read from that header.
         */
        private val ivLength = 1

        fun packIvAndData(bytes: ByteArray, iv: ByteArray): ByteArray {
            return byteArrayOf().plus(iv.size.toByte()).plus(iv).plus(bytes)
        }

        fun splitIvAndData(bytes: ByteArray): Pair<ByteArray, ByteArray> {
            // The length is read as a signed byte, so the header can describe IVs of up to 127
            // bytes.
            val ivLength = bytes[0]
            val iv = bytes.copyOfRange(this.ivLength, this.ivLength + ivLength)
            val data = bytes.copyOfRange(this.ivLength + ivLength, bytes.size)
            return Pair(iv, data)
        }

    }

}
