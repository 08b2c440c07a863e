package com.server.auditor.ssh.client.crypto

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.retrofit.BulkAccountResponse
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedEncryptionKey
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySet
import com.server.auditor.ssh.client.synchronization.retrofit.NewEncryptedEncryptionKey
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface
import retrofit2.Call
import java.io.IOException

/**
 * The key calls of the sync server, made on the calling thread with the account key set last:
 * a 2xx reply gives Success with its body, any other reply ConnectionStatus with its code (-1 when
 * the server could not be reached).
 */
class ApiClient {

    private var rest: SyncRestInterface? = null

    fun setApiKey(apiKey: ApiKey) {
        rest = RetrofitHelper.getAuthSyncRestInterface(apiKey)
    }

    private fun api(): SyncRestInterface =
        rest ?: throw ApiException(-1, "No account key set.")

    private fun <T> execute(call: Call<T>): ApiResult<T> {
        return try {
            val response = call.execute()
            if (response.isSuccessful) Success(response.body(), response.code())
            else ConnectionStatus(response.code())
        } catch (e: IOException) {
            ConnectionStatus(-1)
        }
    }

    fun postPersonalKeySet(keySet: EncryptedPersonalKeySet): ApiResult<EncryptedPersonalKeySet> =
        execute(api().postPersonalKeySet(keySet))

    fun getPersonalKeySet(): ApiResult<EncryptedPersonalKeySet> = execute(api().getPersonalKeySet())

    fun getTeamEncryptionKey(): ApiResult<EncryptedEncryptionKey> = execute(api().getTeamEncryptionKey())

    fun postTeamEncryptionKey(key: NewEncryptedEncryptionKey): ApiResult<Any> =
        execute(api().postTeamEncryptionKey(key))

    /**
     * The account and its team; throws ApiException when the server does not give them.
     */
    fun getBulkAccount(): BulkAccountResponse {
        val result = execute(api().getBulkAccount())
        if (result is Success && result.data != null) {
            return result.data
        }
        throw ApiException(result.code, "Account request failed with ${result.code}.")
    }
}
