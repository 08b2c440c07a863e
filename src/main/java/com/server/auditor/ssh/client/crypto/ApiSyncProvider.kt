package com.server.auditor.ssh.client.crypto

/**
 * The keys of the items as the server keeps them: shared items under the team key, the others
 * under the personal key.
 */
class ApiSyncProvider(helper: EncryptionHelper) : KeyProvider(helper)
