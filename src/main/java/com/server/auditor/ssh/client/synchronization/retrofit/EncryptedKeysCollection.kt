/*
 * One page of encrypted keys from the server, together with its paging metadata.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

data class EncryptedKeysCollection(
    val objects: List<EncryptedEncryptionKey>?,
    val meta: PagingMeta?
)
