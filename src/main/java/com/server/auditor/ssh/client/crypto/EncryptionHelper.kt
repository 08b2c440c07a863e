/*
 * Sets up and uses the app's end-to-end encryption keys against a remote API. The setup methods
 * build a password-based crypto system, restore a personal key pair from the server or create and
 * upload one, and then load, create or pull a team key depending on the account's team state.
 * Results are written into the shared CryptoConfig through its with-setters. Setup runs as
 * coroutines on a single-threaded executor and reports back through KeyStoredListener or
 * StatusListener, while the private status string records the step reached so errors can name it.
 * The encrypt and decrypt methods build a crypto system from stored config values on each call and
 * dispose of it afterwards.
 */
package com.server.auditor.ssh.client.crypto

import android.util.Base64

import com.valmenex.termius.libtermius.crypto.Crypto
import com.valmenex.termius.libtermius.crypto.CryptoSystem
import com.valmenex.termius.libtermius.crypto.KeyPair
import com.valmenex.termius.libtermius.crypto.Utils
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.app.CryptoConfig
import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks.KeyStoredListener
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedEncryptionKey
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey
import com.server.auditor.ssh.client.utils.analytics.Analytics

import java.util.concurrent.Executors

import javax.crypto.SecretKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Collaborators are injectable and have defaults: settings holds the key material, api performs
 * the network calls, and keyProvider supplies random key pairs and encryption keys.
 */
class EncryptionHelper(
    val settings: CryptoConfig = AppPreferences2.cryptoConfig,
    private val api: ApiClient = ApiClient(),
    private val keyProvider: KeyGenerator = DefaultKeyGenerator()
) {

    init {
        // Construction fails with IllegalStateException when the native crypto library reports it
        // cannot initialise, so every instance that exists has Crypto initialised.
        if (!Crypto.Init()) {
            throw IllegalStateException("Unable to init crypto system.")
        }
    }

    /**
     * Both helpers use Base64.DEFAULT. decodeBase64 accepts a nullable string and passes it to the
     * Android decoder unchanged.
     */
    companion object Base64Codec {
        fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.DEFAULT)
        fun decodeBase64(string: String?): ByteArray = Base64.decode(string, Base64.DEFAULT)
    }

    /**
     * Receives error text. generateEncryption calls it on the main dispatcher with the name of the
     * step that failed.
     */
    fun interface StatusListener {
        fun onStatus(message: String)
    }

    /**
     * Default keyProvider. It hands both key pair and encryption key generation to the native
     * library's Utils.
     */
    class DefaultKeyGenerator : KeyGenerator {
        override fun generateKeyPair() = Utils.generateKeyPair()
        override fun generateEncryptionKey(): ByteArray = Utils.generateEncryptionKey()
    }

    /**
     * Derives two SecretKeys from the password with PbkdfKeyDeriver: the first from base64Salt
     * through deriveKeyForSalt, the second from base64HMacSalt through deriveKey. Both setup
     * methods store them at the end, through withPublicKey and withCipherKey.
     */
    private fun deriveKeys(
        key: ApiKey,
        password: String,

        ): Pair<SecretKey, SecretKey> {
        val keyDeriver = PbkdfKeyDeriver()
        val publicKey = keyDeriver.deriveKeyForSalt(password, key.base64Salt)
        val cipherKey = keyDeriver.deriveKey(password, key.base64HMacSalt)
        return Pair(publicKey, cipherKey)
    }

    /**
     * Error code of the last encryptMember or decryptMember call, where 0 means success. It can be
     * read from outside but is set only inside this class.
     */
    var lastError = 0
        private set

    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later setup calls can
     * still launch.
     */
    private val job = SupervisorJob()

    /**
     * A fixed pool of one thread. Coroutines from generateEncryption and reGenerateEncryption make
     * their blocking API calls off the caller's thread and never run on two threads at once, even
     * though both write status and settings.
     */
    private val scope = CoroutineScope(
        Executors.newFixedThreadPool(1).asCoroutineDispatcher() + job
    )

    /**
     * Name of the current setup step. Each stage overwrites it before doing work, so the error
     * text names the last stage reached. It is shared by every coroutine of this instance.
     */
    private var status: String = "General initialization."

    /**
     * Generates a fresh key pair and encryption key through keyProvider and hands them to
     * createAndPostPersonalKeys. The result is that method's success flag.
     */
    private fun createPersonalKeySet(hashFunc: CryptoSystem): Boolean {
        val kp = this.keyProvider.generateKeyPair()
        return this.createAndPostPersonalKeys(
            hashFunc,
            keyProvider.generateEncryptionKey(),
            kp
        )
    }

    /**
     * Opens a personal key set fetched from the server. The private key is decrypted with the
     * password-based hashFunc and paired with the public key to build a personal crypto system,
     * and that system must then decrypt the personal encryption key. Any failure sets status and
     * returns false before settings are touched.
     */
    private fun restorePersonalKeys(
        hashFunc: CryptoSystem,
        encryptedKeySet: EncryptedPersonalKeySet
    ): Boolean {
        // Decrypt private using hashed password
        status = "Decrypting personal private key."
        val encryptedCryptoKey = decodeBase64(encryptedKeySet.encryptedPrivateKey)
        // Only ciphertext whose version, as read by Utils, is 4 is accepted. Any other version
        // returns false without trying to decrypt.
        val version = Utils.getVersionFromCiphertext(encryptedCryptoKey)

        if (version == 4) {
            val privateBytes = hashFunc.decrypt(encryptedCryptoKey)
            // hashFunc belongs to the caller, so its error is read through lastError and it is not
            // disposed here.
            if (hashFunc.lastError != 0) {
                status = "Private key decrypt error ${hashFunc.lastError}"
                return false
            }

            status = "Decrypting personal encryption key."
            val keyPair = KeyPair(
                decodeBase64(encryptedKeySet.publicKey),
                privateBytes
            )

            // getLastErrorAndDispose below reads this system's error and frees it in one call, so
            // the system must not be used after that.
            val personalHashFunc = Crypto.Systems.FromKeyPair(keyPair)

            val encryptionKey = decodeBase64(encryptedKeySet.encryptedPersonalKey)
            val decryptedEncryptionKey = personalHashFunc.decrypt(encryptionKey)
            val lastError = personalHashFunc.getLastErrorAndDispose()
            if (lastError != 0 || decryptedEncryptionKey == null) {
                status = "Encryption key decrypt error $lastError"
                return false
            }

            // Set data to preferences
            settings.withIv(encryptionKey)
            // These writes happen only after both decryptions pass. withIv gets the decoded
            // personal key ciphertext, withHash the public key and withNonce the decrypted private
            // key.
            settings.withHash(keyPair.publicKey)
            settings.withNonce(keyPair.privateKey)
            return true
        } else {
            status = "Personal private key version != 4."
            return false
        }
    }

    /**
     * Uploads a new personal key set. The encryption key is encrypted with the personal key pair,
     * the private key with the password-based hashFunc, and all three parts are sent to the server
     * in base64. On Success the same values are stored locally. On a ConnectionStatus with code
     * 400, the server's existing set is fetched and restored with the same hashFunc, and the new
     * local pair is dropped. Any other reply yields false.
     */
    private fun createAndPostPersonalKeys(
        hashFunc: CryptoSystem,
        encryptionKey: ByteArray,
        keyPair: KeyPair
    ): Boolean {
        // Encrypt personal encryption key data with the personal key pair
        status = "Encrypt personal encryption key."
        val personalCryptoSystem = Crypto.Systems.FromKeyPair(keyPair)
        val encryptedKeyData =
            personalCryptoSystem.encrypt(encryptionKey)
        // Reads the error and frees the personal system in one step; the encrypted data has
        // already been captured.
        val lastError = personalCryptoSystem.getLastErrorAndDispose()
        if (lastError != 0 || encryptedKeyData == null) {
            status = "Personal key encrypt error $lastError"
            return false
        }

        // Encrypt private using hashed password
        status = "Encrypt personal private key."
        val hashedPrivate =
            hashFunc.encrypt(keyPair.privateKey)
        // hashFunc is not disposed here, because the 400 path below uses it again and the caller
        // disposes it.
        val hashedPrivateError = hashFunc.lastError
        if (hashedPrivateError != 0 || hashedPrivate == null) {
            status = "Private key encrypt error $hashedPrivateError"
            return false
        }

        status = "Post personal key set."
        val encodedPrivate = encodeBase64(hashedPrivate)
        val encodedPublic = encodeBase64(keyPair.publicKey)
        val encodedEncryption = encodeBase64(encryptedKeyData)
        val personalKeySet = EncryptedPersonalKeySet(
            encryptedPrivateKey = encodedPrivate,
            encryptedPersonalKey = encodedEncryption,
            publicKey = encodedPublic
        )
        // Example: a 400 reply leads to getPersonalKeySet. If that reply is not a Success, or is a
        // Success with null data, the whole call returns false. A ConnectionStatus with any other
        // code also returns false.
        val personalKeySetResponse = api.postPersonalKeySet(personalKeySet)
        return when (personalKeySetResponse) {
            is ConnectionStatus ->
                if (personalKeySetResponse.code == 400) {
                    val remoteCopyResponse = api.getPersonalKeySet()
                    if (remoteCopyResponse is Success) {
                        val encryptedKeySet = remoteCopyResponse.data
                        if (encryptedKeySet != null) {
                            restorePersonalKeys(hashFunc, encryptedKeySet)
                        } else false
                    } else false
                } else false

            is Success -> {
                // Stored only after the server accepted the set, so the local and remote key pairs
                // match.
                settings.withIv(encryptedKeyData)
                settings.withNonce(keyPair.privateKey)
                settings.withHash(keyPair.publicKey)
                true
            }
        }
    }

    /**
     * Opens the server's team key with a key pair built from settings.seed and
     * settings.hashedPassword. If either is null, nothing is attempted and false is returned. On
     * success, the received ciphertext goes to withSalt and the seed value is written back through
     * withSeed.
     */
    private fun loadTeamKey(encryptionKey: EncryptedEncryptionKey): Boolean {
        status = "Parse existing team encryption key."
        val mac = settings.seed
        val hashed = settings.hashedPassword
        if (mac != null && hashed != null) {
            val cipher = decodeBase64(encryptionKey.encryptedKey)
            val cryptoSystem = Crypto.Systems.FromKeyPair(KeyPair(mac, hashed))
            val symmetricKey = cryptoSystem.decrypt(cipher)
            val lastError = cryptoSystem.lastError
            if (lastError != 0 || symmetricKey == null) {
                status = "Team key decrypt error $lastError"
                // Disposed on both paths. lastError is read first, because dispose frees the
                // system.
                cryptoSystem.dispose()
                return false
            }
            cryptoSystem.dispose()
            settings.withSalt(cipher)
            settings.withSeed(mac)
            return true
        }
        return false
    }

    /**
     * Makes a new team key, encrypts it with the seed and hashedPassword pair, and posts it under
     * username. Both settings values are required; without them it returns false and makes no
     * network call.
     */
    private fun createTeamKey(username: String): Boolean {
        status = "Init new team encryption key."
        val key = keyProvider.generateEncryptionKey()
        val mac = settings.seed
        val hashed = settings.hashedPassword
        if (mac != null && hashed != null) {
            val cryptoSystem = Crypto.Systems.FromKeyPair(KeyPair(mac, hashed))
            val cipherKey = cryptoSystem.encrypt(key)
            val lastError = cryptoSystem.lastErrorAndDispose
            if (lastError != 0 || cipherKey == null) {
                status = "Team key encrypt error $lastError."
                return false
            }
            val encrypted = encodeBase64(cipherKey)
            status = "Posting new team encryption key."
            val newKeyResponse = api.postTeamEncryptionKey(
                NewEncryptedEncryptionKey(username, encrypted)
            )
            // A connection-status reply to the post counts as success only if a following GET of
            // the team key succeeds; the key returned by the server is what gets stored.
            return when (newKeyResponse) {
                is ConnectionStatus -> {
                    val existing = api.getTeamEncryptionKey()
                    if (existing is Success && existing.data != null && existing.data.encryptedKey.orEmpty().isNotEmpty()) {
                        loadTeamKey(existing.data)
                    } else false
                }
                is Success -> {
                    // On Success, the created-team-key event is tracked, and the locally made
                    // ciphertext and the seed are stored. These are the same two writes
                    // loadTeamKey makes.
                    Analytics.instance.trackTeamKeyCreated()
                    settings.withSalt(cipherKey)
                    settings.withSeed(mac)
                    true
                }
            }
        }
        return false
    }

    /**
     * Pulls this member's copy of the team key. It is used only when encryptedKey is non-empty and
     * its version is 4. A 404 only updates status, and every path except an error-free ForMember
     * call returns false.
     */
    private fun fetchMemberKey(): Boolean {
        status = "Pulling team member encryption key."
        val keyResponse = api.getTeamEncryptionKey()
        when (keyResponse) {
            is ConnectionStatus -> if (keyResponse.code == 404) {
                status = "Team member key is not exist."
            }
            is Success -> if (keyResponse.data != null && keyResponse.data.encryptedKey.orEmpty().isNotEmpty()) {
                val memberPassword = settings.hashedPassword
                val encrypted = decodeBase64(keyResponse.data.encryptedKey)
                val version = Utils.getVersionFromCiphertext(encrypted)
                if (version == 4) {
                    val memberPublic = decodeBase64(keyResponse.data.encryptedWith?.publicKey)
                    // ForMember gets the sender's public key from encryptedWith, this device's
                    // hashedPassword and the ciphertext. Only its error code is checked, and the
                    // system is disposed right after.
                    val memberSystem = Crypto.Systems.ForMember(
                        memberPublic,
                        memberPassword,
                        encrypted
                    )
                    // On error nothing is stored. On success, the ciphertext goes to withSalt and
                    // the sender's public key to withSeed.
                    val exception = memberSystem.lastErrorAndDispose
                    if (exception != 0) {
                        status = "Team member decryption error $exception"
                        return false
                    }
                    Analytics.instance.trackTeamMemberKeyPulled()
                    settings.withSalt(encrypted)
                    settings.withSeed(memberPublic)
                    return true
                }
            }
        }
        return false
    }

    /**
     * The owner's confirmation of a member's public key (base64): the team key, opened with this
     * device's keys, is encrypted for the member and posted for them. Blocks; false on any failure.
     */
    fun shareTeamKey(member: String, memberPublicKey: String): Boolean {
        // All four stored values must be present. The API key is set only after that check, so an
        // early false sends no request.
        val key = settings.apiKey ?: return false
        val senderPublic = settings.salt
        val ownPrivate = settings.hashedPassword
        val encryptedTeamKey = settings.keyData
        if (senderPublic == null || ownPrivate == null || encryptedTeamKey == null) {
            return false
        }
        api.setApiKey(key)
        // The team key is opened with salt as the public side and hashedPassword as the private
        // side. It is then re-encrypted with the member's decoded public key and the same private
        // key.
        val teamSystem = Crypto.Systems.FromKeyPair(KeyPair(senderPublic, ownPrivate))
        val teamKey = teamSystem.decrypt(encryptedTeamKey)
        if (teamSystem.lastErrorAndDispose != 0 || teamKey == null) {
            return false
        }
        val memberSystem = Crypto.Systems.FromKeyPair(KeyPair(decodeBase64(memberPublicKey), ownPrivate))
        val encrypted = memberSystem.encrypt(teamKey)
        if (memberSystem.lastErrorAndDispose != 0 || encrypted == null) {
            return false
        }
        // Only a Success reply counts; a ConnectionStatus with any code gives false.
        return api.postTeamEncryptionKey(NewEncryptedEncryptionKey(member, encodeBase64(encrypted))) is Success
    }

    /**
     * Runs synchronously and brings local state in line with the server. If encryptedKey or rawKey
     * is missing, it only turns encryption on when isSynced. With key material and isEnabled, a
     * null iv triggers loading the team key, or creating it on a 404. With key material,
     * encryption not enabled but synced, an empty or null iv triggers fetchMemberKey.
     */
    fun checkEncryption() {
        try {
            val key = settings.apiKey
            if (key != null) {
                api.setApiKey(key)
                val isSynced = settings.isSynced
                val isEnabled = settings.isEnabled
                val keyData = settings.rawKey
                if (settings.encryptedKey == null || keyData == null) {
                    if (isSynced) {
                        settings.withEnabled(true)
                    }
                } else {
                    if (isEnabled) {
                        val kek = settings.iv
                        if (kek == null) {
                            val response = api.getTeamEncryptionKey()
                            when (response) {
                                is Success -> if (response.data != null
                                    && response.data.encryptedKey.orEmpty().isNotEmpty()
                                ) {
                                    val isTeamCreated = loadTeamKey(response.data)
                                    if (!isTeamCreated) {
                                        // The throw ends the method early, and the catch clauses
                                        // below keep it from reaching the caller.
                                        throw IllegalStateException("Couldn't decrypt the team encryption key.")
                                    }
                                }
                                is ConnectionStatus -> if (response.code == 404) {
                                    // The result of createTeamKey is not checked, so a failed
                                    // creation gives the caller no signal.
                                    createTeamKey(key.username)
                                }
                            }
                        }
                    } else if (isSynced) {
                        val newBytes = settings.iv
                        if (newBytes == null || newBytes.isEmpty()) {
                            fetchMemberKey()
                        }
                    }
                }
            }
        } catch (e: ApiException) {
            // An ApiException from any call above turns encryption on. Every other exception is
            // swallowed, and whatever was written to settings before the failure stays as it is.
            settings.withEnabled(true)
        } catch (e: Exception) {
            // Other failures are ignored.
        }
    }

    /**
     * Full first-time setup for an ApiKey and password. It is launched on the single-thread scope,
     * so the call returns at once. Steps: build the password crypto system, restore or create the
     * personal key set, ask for the account's team, then load or create the team key for an owner,
     * or pull it for a member. The result reaches the caller on the main dispatcher, either as
     * onKeyStored or as onStatus with the last step.
     */
    fun generateEncryption(
        key: ApiKey,
        password: String,
        keyCreated: KeyStoredListener,
        onError: StatusListener
    ) {
        api.setApiKey(key)
        scope.launch {
            // The salt is both decoded salts joined, with the base64Salt bytes first.
            val salt = decodeBase64(key.base64Salt) + decodeBase64(key.base64HMacSalt)
            status = "Init legacy encryption"
            var hashFunc: CryptoSystem? = null
            try {
                val (publicKey, cipherKey) = deriveKeys(key, password)

                status = "Init pw hash"
                val passwordBytes = password.toByteArray()

                // A non-zero error aborts through the catch, which disposes hashFunc and reports
                // the step name set just above.
                hashFunc = Crypto.Systems.FromPassword(passwordBytes, salt)
                if (hashFunc.lastError != 0) {
                    status = "Pw hash error ${hashFunc.lastError}"
                    throw RuntimeException(
                        "Create master password CryptoSystem."
                    )
                }

                var isKeyCreated: Boolean
                var encryptionKeyCreated = false
                // The server's set is restored only when all three fields are non-empty. A null
                // set or any empty field leads to creating a new key set instead.
                if (key.personalKeySet != null && (key.personalKeySet.encryptedPrivateKey.orEmpty().isNotEmpty() && key.personalKeySet.publicKey.orEmpty().isNotEmpty() && key.personalKeySet.encryptedPersonalKey.orEmpty().isNotEmpty())
                ) {
                    status = "Parse existing key pair"
                    isKeyCreated = restorePersonalKeys(hashFunc, key.personalKeySet)
                } else {
                    status = "Init new key pair"
                    Analytics.instance.trackPersonalKeyCreated()
                    isKeyCreated = createPersonalKeySet(hashFunc)
                }

                status = "Checking is in team"
                val bulkAccountResponse = api.getBulkAccount()
                val hasTeam = bulkAccountResponse.team != null
                status = "Requesting team info"
                val team = bulkAccountResponse.team
                // isOwner is false when there is no team, so non-owners and users without a team
                // do not need a team key to succeed.
                val isOwner = if (hasTeam && team != null) team.isOwner else false

                if (isOwner) {
                    encryptionKeyCreated = !hasTeam
                }

                // The team step runs only when the personal keys are ready. For an owner: a
                // Success with a non-empty key loads it, a 404 creates one, and anything else
                // fails with its code in status. For a member, the result of fetchMemberKey is not
                // checked.
                if (isKeyCreated) {
                    if (isOwner) {
                        status = "Requesting team encryption key"
                        val keyResponse = api.getTeamEncryptionKey()

                        encryptionKeyCreated =
                            if (keyResponse is Success && keyResponse.data != null && keyResponse.data.encryptedKey.orEmpty().isNotEmpty()) {
                                loadTeamKey(keyResponse.data)
                            } else if (keyResponse is ConnectionStatus && keyResponse.code == 404) {
                                createTeamKey(key.username)
                            } else {
                                status = "Team encryption key response code ${keyResponse.code}"
                                false
                            }
                    } else {
                        if (hasTeam) {
                            fetchMemberKey()
                        }
                    }
                }

                // Disposed before the result is delivered. If an exception happens earlier, the
                // catch path disposes it instead.
                hashFunc.dispose()

                // Example: a member whose personal keys were restored succeeds whatever
                // fetchMemberKey returned, while an owner whose team key step failed gets
                // onStatus. The derived SecretKeys are stored only on success.
                if (isKeyCreated && (!isOwner || encryptionKeyCreated)) {
                    settings.withPublicKey(publicKey)
                    settings.withCipherKey(cipherKey)
                    withContext(Dispatchers.Main) {
                        keyCreated.onKeyStored()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onError.onStatus("Error at the step $status.")
                    }
                }
            } catch (e: Throwable) {
                hashFunc?.dispose()

                withContext(Dispatchers.Main) {
                    onError.onStatus("Error at the step $status.")
                }
            }
        }
    }

    /**
     * True when the buffer has more than two bytes and starts with 4 followed by 1. A buffer of
     * exactly two bytes gives false.
     */
    fun isVersionHeader(buffer: ByteArray): Boolean {
        return buffer.size > 2 && buffer[0].toInt() == 4 && buffer[1].toInt() == 1
    }

    /**
     * Rebuilds password-protected key data, launched on the same scope. If rawKey or encryptedKey
     * is missing, it restores the personal set from the ApiKey or creates a new one, then reads
     * both values again. When both exist, the pair's private key is encrypted with the new
     * password system and stored with setPassphrase.
     */
    fun reGenerateEncryption(
        key: ApiKey,
        password: String,
        keyGenerated: KeyStoredListener,
        onError: StatusListener
    ) {
        api.setApiKey(key)
        scope.launch {
            val salt = decodeBase64(key.base64Salt) + decodeBase64(key.base64HMacSalt)
            status = "Init legacy encryption"
            var hashFunc: CryptoSystem? = null
            try {
                val (publicKey, cipherKey) = deriveKeys(key, password)

                status = "Init pw hash"
                hashFunc = Crypto.Systems.FromPassword(password.toByteArray(), salt)
                if (hashFunc.lastError != 0) {
                    status = "Pw hash error ${hashFunc.lastError}"
                    throw RuntimeException(
                        "Create master password CryptoSystem."
                    )
                }

                var private = settings.rawKey
                var secret = settings.encryptedKey
                var magicCreated = false

                // Restore is tried first whenever the ApiKey carries a set, even one with empty
                // fields. Creation runs only if restore was skipped or failed.
                if (secret == null || private == null) {
                    if (key.personalKeySet != null) {
                        magicCreated = restorePersonalKeys(hashFunc, key.personalKeySet)
                        if (magicCreated) {
                            private = settings.rawKey
                            secret = settings.encryptedKey
                        }
                    }
                    status = "Init new key pair"
                    if (!magicCreated) {
                        if (createPersonalKeySet(hashFunc)) {
                            private = settings.rawKey
                            secret = settings.encryptedKey
                        }
                    }
                }

                status = "Encrypt private key"
                if (private != null && secret != null) {
                    val keySet = KeyPair(private, secret)
                    val encryptedPrivateKey = encodeBase64(hashFunc.encrypt(keySet.privateKey))
                    settings.setPassphrase(encryptedPrivateKey)
                }

                hashFunc.dispose()

                // The derived keys are stored and onKeyStored is called once the steps above
                // finish without throwing. Unlike in generateEncryption, both callbacks here run
                // on the scope's thread rather than Dispatchers.Main.
                settings.withPublicKey(publicKey)
                settings.withCipherKey(cipherKey)
                keyGenerated.onKeyStored()
            } catch (e: Throwable) {
                // Any exception disposes hashFunc, if it was built, and reports the step name
                // without a trailing period.
                hashFunc?.dispose()

                onError.onStatus("Error at the step $status")
            }
        }
    }

    /**
     * Decrypts with a crypto system that ForMember builds from seed and hashedPassword plus the
     * mac value. It returns null when any of the three is missing, when building reports an error,
     * or when decryption fails. Every path that builds the system also disposes it.
     */
    fun decryptPersonal(cipher: ByteArray): ByteArray? {
        val mac = settings.seed
        val hashed = settings.hashedPassword
        val keySet = settings.mac
        if (mac != null && hashed != null && keySet != null) {
            val cryptoSystem = Crypto.Systems.ForMember(KeyPair(mac, hashed), keySet)
            val error = cryptoSystem.lastError
            if (error != 0) {
                cryptoSystem.dispose()
                return null
            }
            val result = cryptoSystem.decrypt(cipher)
            // The result is returned only when decryption reports no error
            val decryptError = cryptoSystem.getLastErrorAndDispose()
            if (decryptError == 0 && result != null) {
                return result
            }
            return null
        }
        return null
    }

    /**
     * Decrypts with a member system built from salt, hashedPassword and keyData. The error code is
     * kept in lastError for callers, and null is returned on an error or a null result.
     */
    fun decryptMember(cipher: ByteArray): ByteArray? {
        val cryptoSystem = Crypto.Systems.ForMember(
            KeyPair(
                settings.salt,
                settings.hashedPassword
            ),
            settings.keyData
        )
        val result = cryptoSystem.decrypt(cipher)
        lastError = cryptoSystem.lastErrorAndDispose
        if (lastError == 0 && result != null) {
            return result
        }
        return null
    }

    /**
     * Mirrors decryptPersonal for encryption: it needs the same three values and returns null in
     * the same cases.
     */
    fun encryptPersonal(bytes: ByteArray): ByteArray? {
        val mac = settings.seed
        val hashed = settings.hashedPassword
        val keySet = settings.mac
        if (mac != null && hashed != null && keySet != null) {
            val cryptoSystem = Crypto.Systems.ForMember(KeyPair(mac, hashed), keySet)
            val error = cryptoSystem.lastError
            if (error != 0) {
                cryptoSystem.dispose()
                return null
            }
            val result = cryptoSystem.encrypt(bytes)
            // The result is returned only when encryption reports no error
            val encryptError = cryptoSystem.getLastErrorAndDispose()
            if (encryptError == 0 && result != null) {
                return result
            }
            return null
        }
        return null
    }

    /**
     * Mirrors decryptMember. It encrypts with the member system built from salt, hashedPassword
     * and keyData and records the outcome in lastError, so a caller can tell why null was returned
     * from its code.
     */
    fun encryptMember(bytes: ByteArray?): ByteArray? {
        val system = Crypto.Systems.ForMember(
            KeyPair(
                settings.salt,
                settings.hashedPassword
            ),
            settings.keyData
        )
        val ciphers = system.encrypt(bytes)
        lastError = system.lastErrorAndDispose

        if (lastError == 0 && ciphers != null) {
            return ciphers
        }
        return null
    }
}
