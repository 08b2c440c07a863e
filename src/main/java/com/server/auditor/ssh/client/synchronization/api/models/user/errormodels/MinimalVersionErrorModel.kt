/*
 * Holds a minimum-version error: the required version and its messages, with equality and hashing
 * based on the array contents and a text form built from the first message.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

data class MinimalVersionErrorModel(
    val required: String,
    val error: Array<String>
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MinimalVersionErrorModel

        if (required != other.required) return false
        if (!error.contentEquals(other.error)) return false

        return true
    }

    override fun hashCode(): Int = required.hashCode() * 31 + error.contentHashCode()

    /**
     * Needs at least one message, because an empty array throws here.
     */
    override fun toString(): String = "${error[0]} Required version: $required"
}
