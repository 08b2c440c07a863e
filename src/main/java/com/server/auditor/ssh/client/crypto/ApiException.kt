package com.server.auditor.ssh.client.crypto

/**
 * Thrown by ApiClient when a call whose body is required (such as the bulk account) fails.
 */
class ApiException(val code: Int, message: String) : Exception(message)
