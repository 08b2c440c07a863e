package com.server.auditor.ssh.client.synchronization.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * The password-breach range service: the first five hex characters of a password's SHA-1 give back the text
 * lines "SUFFIX:COUNT" of every breached hash with that prefix.
 */
interface HaveIBeenPwnedRestInterface {
    @GET("range/{prefix}")
    fun requestHashes(@Path("prefix") prefix: String): Call<String>
}
