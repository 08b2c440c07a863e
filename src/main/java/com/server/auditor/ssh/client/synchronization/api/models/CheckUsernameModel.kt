/*
 * Single-field payload that Gson maps to and from a JSON "username" key.
 */
package com.server.auditor.ssh.client.synchronization.api.models

import com.google.gson.annotations.SerializedName

data class CheckUsernameModel(
        @SerializedName("username")
        val username: String?
)
