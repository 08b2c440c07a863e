/*
 * Keeps each value encrypted with a 3072-bit RSA key pair held in the Android KeyStore, and stores
 * the Base64 ciphertext in the given preference file. init creates the pair on first use and loads
 * it into keyPairEntry. write encrypts with the certificate's public key, and read decrypts with
 * the private key. read returns the caller's default when the entry is missing or decryption
 * fails.
 */
package com.server.auditor.ssh.client.crypto.keystore

import android.content.SharedPreferences
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import com.server.auditor.ssh.client.app.TermiusApplication
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import java.util.GregorianCalendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

class RsaKeyStoreCipher(private val keyStore: KeyStore, private val preferences: SharedPreferences) : SecureStorage() {
    private val alias = "termius_secret_key_pair_api21_v1"
    private val transformation = "RSA/ECB/PKCS1Padding"
    private var keyPairEntry: KeyStore.PrivateKeyEntry? = null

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
        // Each value is one RSA block with PKCS#1 padding, so it may hold at most 384 − 11 = 373
        // bytes, and a longer one makes doFinal throw out of write. Each ciphertext is 384 bytes,
        // which is 512 Base64 characters.
        val encrypted = createEncryptCipher().doFinal(bytes)
        getPreferences().edit().putString(key, encodeBase64(encrypted)).apply()
    }

    override fun read(key: String, bytes: ByteArray): ByteArray {
        var result = bytes
        val encrypted = getPreferences().getString(key, "")
        if (encrypted.isNullOrEmpty()) return result
        try {
            result = createDecryptCipher().doFinal(decodeBase64(encrypted))
        } catch (err: Throwable) {
            //ignore
        }
        return result
    }

    override fun remove(key: String) {
        getPreferences().edit().remove(key).apply()
    }

    override fun init() {
        if (!keyStore.isKeyEntry(alias)) {
            val keyGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            val start = GregorianCalendar()
            val end = GregorianCalendar()
            // The self-signed certificate that the spec creates is valid from now for 20 years.
            end.add(Calendar.YEAR, 20)

            val specBuilder = KeyPairGeneratorSpec.Builder(TermiusApplication.getAppContext())
                .setAlias(alias)
                .setSubject(X500Principal("CN=$alias"))
                .setKeySize(3072)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .setSerialNumber(BigInteger.valueOf(1337))

            keyGenerator.initialize(specBuilder.build())
            keyGenerator.genKeyPair()
        }

        keyPairEntry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
        // Building one cipher here checks that the loaded pair can be used, so a bad entry makes
        // init fail.
        createEncryptCipher()
    }

    private fun createEncryptCipher(): Cipher {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, keyPairEntry!!.certificate.publicKey)
        return cipher
    }

    private fun createDecryptCipher(): Cipher {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, keyPairEntry!!.privateKey)
        return cipher
    }

}
