package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * One conflict of a bulk upload (400 {"errors": [...]}): the set the item belongs to ("group_set", ...), its
 * local and server ids, and the server's message.
 */
data class BulkBadRequest(
    @SerializedName("object_type")
    val objectType: String,

    @SerializedName("local_id")
    val localId: Long?,

    @SerializedName("remote_id")
    val remoteId: Long?,

    @SerializedName("error_message")
    val errorMessage: String?
)
