/*
 * Fetches in-app messages through the sync REST interface and folds every outcome into a three-way
 * Result. requestInAppMessages sends the request with the arguments 0 and 10. It returns Success
 * with the parsed body, Failed with the server's error text when the call is unsuccessful or has
 * no body, and Error when anything throws. The nested data classes mirror the JSON fields through
 * Gson's SerializedName keys.
 */
package com.server.auditor.ssh.client.app.repository

import com.google.gson.annotations.SerializedName

class InAppNotificationsApiRepository(private val restProvider: SyncRestProvider) {
    suspend fun requestInAppMessages(): Result<InAppMessageResponse> {
        return try {
            val res = restProvider.getSyncRestInterface()?.requestInAppMessages(0, 10)
                ?: return Result.Failed("")
            val body = res.body()

            // A successful status with a null body is also reported as Failed, and a missing error
            // body becomes an empty string.
            if (!res.isSuccessful || body == null) {
                return Result.Failed(res.errorBody()?.string() ?: "")
            }

            Result.Success(body)
        } catch (ex: Exception) {
            Result.Error(ex)
        }
    }

    /**
     * Failed and Error extend Result<Nothing>, so through the covariant T they fit any Result<T>.
     */
    sealed class Result<out T : Any> {
        data class Success<out T : Any>(val result: T) : Result<T>()
        data class Failed(val error: String) : Result<Nothing>()
        data class Error(val exception: Exception?) : Result<Nothing>()
    }

    data class InAppMessageResponse(
        val meta: InAppMessageMeta?,
        val objects: List<InAppMessageData>?
    )

    data class InAppMessageMeta(
        @SerializedName("total_count") val totalCount: Int,
        @SerializedName("previous") val previous: String?,
        @SerializedName("offset") val offset: Int,
        @SerializedName("next") val next: String?,
        @SerializedName("limit") val limit: Int,
        @SerializedName("dot_type") val dotType: String?
    )

    data class InAppMessageData(
        @SerializedName("action") val action: String?,
        @SerializedName("body") val body: String?,
        @SerializedName("button_name") val buttonName: String?,
        @SerializedName("created_at") val createdAt: String?,
        @SerializedName("force_to_do_action") val forceToDoAction: Boolean,
        @SerializedName("id") val id: Int,
        @SerializedName("is_dismissible") val isDismissible: Boolean,
        @SerializedName("is_seen") val isSeen: Boolean,
        @SerializedName("title") val title: String?,
        @SerializedName("type") val type: String?
    )
}
