/*
 * Asks the server to send a verification code and turns the HTTP response into a
 * VerificationCodeResult. requestCode runs on the class's single-thread dispatcher, so overlapping
 * calls take turns on that thread. A 429 status becomes RateLimited, carrying the detail field
 * parsed from the error body. Any other failure becomes Failure with the raw error text. A
 * successful call counts only when its body is non-null.
 */
package com.server.auditor.ssh.client.app.repository

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class NewCryptoCodeRepo(private val syncRestProvider: SyncRestProvider) {
    // Requests run on a dedicated single-thread dispatcher.
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * Used only to read the detail field out of a 429 error body.
     */
    private val gson = Gson()

    sealed class VerificationCodeResult {
        class Success(val data: VerificationCodeResponse) : VerificationCodeResult()
        class Failure(val error: VerificationCodeError) : VerificationCodeResult()
        class RateLimited(val message: String?) : VerificationCodeResult()
    }

    data class VerificationCodeResponse(
        @SerializedName("now") val now: String?,
        @SerializedName("next_retry_available_at") val nextRetryAvailableAt: String?
    )

    data class VerificationCodeError(
        val detail: String?
    )

    /**
     * No try block surrounds the network call, so exceptions from it reach the caller instead of
     * becoming a result.
     */
    suspend fun requestCode(): VerificationCodeResult = withContext(dispatcher) {
        /**
         * A missing REST interface short-circuits to Failure before any request is sent.
         */
        val response = syncRestProvider.getSyncRestInterface()
            ?.requestSendingVerificationCode() ?: run {
            return@withContext VerificationCodeResult.Failure(VerificationCodeError("Cannot initialize request"))
        }

        if (response.isSuccessful.not()) {
            val statusCode = response.code()
            // The error body is read once here and reused by both branches below. Without a body,
            // the text is empty.
            val errorString = response.errorBody()?.string() ?: ""

            if (statusCode == 429) {
                // If the error text is not valid JSON, the parse failure is swallowed and
                // RateLimited carries a null message.
                val errorId = try {
                    gson.fromJson(errorString, VerificationCodeError::class.java)?.detail
                } catch (e: JsonParseException) {
                    null
                }
                return@withContext VerificationCodeResult.RateLimited(
                    errorId
                )
            } else {
                // Every non-429 failure passes the raw error text through as detail, including an
                // empty one.
                return@withContext VerificationCodeResult.Failure(
                    VerificationCodeError(
                        errorString
                    )
                )
            }
        }

        val data = response.body()
        /**
         * A successful status with a null body is reported as Failure rather than Success.
         */
        return@withContext if (data != null) {
            VerificationCodeResult.Success(data)
        } else {
            VerificationCodeResult.Failure(VerificationCodeError("Body is incorrect"))
        }
    }

    companion object
}
