package com.server.auditor.ssh.client.crypto

/**
 * Outcome of an ApiClient call: the body of a successful reply, or the HTTP status of any other
 * reply (a code below 0 when the server could not be reached).
 */
sealed class ApiResult<out T>(val code: Int)

class Success<out T>(val data: T?, code: Int) : ApiResult<T>(code)

class ConnectionStatus(code: Int) : ApiResult<Nothing>(code)
