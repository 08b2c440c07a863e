package com.server.auditor.ssh.client.crypto

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.synchronization.retrofit.TeamMemberPublicKeyCollection
import java.io.IOException

/**
 * Reads the public keys of the signed-in user's team members from the server, blocking the calling
 * thread.
 */
class TeamKeysClient {
    private var key: ApiKey? = null

    fun setApiKey(apiKey: ApiKey) {
        key = apiKey
    }

    /**
     * Throws IOException when the server can't be reached or refuses.
     */
    fun requestMemberPublicKeys(): TeamMemberPublicKeyCollection {
        val apiKey = key ?: throw IOException("No account key")
        val response = RetrofitHelper.getAuthSyncRestInterface(apiKey).requestMemberPublicKeys().execute()
        return response.body().takeIf { response.isSuccessful }
            ?: throw IOException("Member public keys: HTTP " + response.code())
    }
}
