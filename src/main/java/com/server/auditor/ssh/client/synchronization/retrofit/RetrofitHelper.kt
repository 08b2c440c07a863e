/*
 * Each getter builds a new OkHttp client and Retrofit instance and reads the system properties at
 * that moment, so a changed property applies only to interfaces created afterwards. Both sync
 * interfaces share build(), which adds the version header and, when given a key, the Authorization
 * header. The breach-range interface has its own client with only a connect timeout and only the
 * scalars converter, since its answer is plain text.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.Gson
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the REST interfaces. The sync server's base URL is the setting "sync.server.url" (a system property,
 * default http://localhost:8089/), the breach-range service's is "pwned.passwords.url". Every request says which
 * client version it is ("X-App-Version", setting "sync.client.version") so the server can answer 490 when the
 * app is too old.
 */
object RetrofitHelper {
    const val SYNC_SERVER_URL_SETTING = "sync.server.url"
    const val DEFAULT_SYNC_SERVER_URL = "http://localhost:8089/"
    const val PWNED_PASSWORDS_URL_SETTING = "pwned.passwords.url"
    const val DEFAULT_PWNED_PASSWORDS_URL = "http://localhost:8089/pwned/"
    const val CLIENT_VERSION_SETTING = "sync.client.version"
    const val CLIENT_VERSION = "4.0"

    @JvmStatic
    fun getSyncServerUrl(): String = withSlash(System.getProperty(SYNC_SERVER_URL_SETTING) ?: DEFAULT_SYNC_SERVER_URL)

    @JvmStatic
    fun getSyncRestInterface(): SyncRestInterface = build(null).create(SyncRestInterface::class.java)

    @JvmStatic
    fun getAuthSyncRestInterface(apiKey: ApiKey): SyncRestInterface =
        build(apiKey).create(SyncRestInterface::class.java)

    @JvmStatic
    fun getHaveIBeenPwnedRestInterface(): HaveIBeenPwnedRestInterface =
        Retrofit.Builder()
            .baseUrl(withSlash(System.getProperty(PWNED_PASSWORDS_URL_SETTING) ?: DEFAULT_PWNED_PASSWORDS_URL))
            .client(OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).build())
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
            .create(HaveIBeenPwnedRestInterface::class.java)

    private fun build(apiKey: ApiKey?): Retrofit {
        // Read once per build and captured by the interceptor, so the header stays fixed for that
        // interface's lifetime.
        val version = System.getProperty(CLIENT_VERSION_SETTING) ?: CLIENT_VERSION
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("X-App-Version", version)
                // With a null key the request carries only the version header, as the pre-login
                // account calls need.
                if (apiKey != null) {
                    request.header("Authorization", "ApiKey ${apiKey.username}:${apiKey.authorization}")
                }
                chain.proceed(request.build())
            })
            .build()
        // Scalars is added first, so String bodies are read as plain text while every JSON model
        // falls through to Gson.
        return Retrofit.Builder()
            .baseUrl(getSyncServerUrl())
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

    private fun withSlash(url: String): String = if (url.endsWith("/")) url else "$url/"
}
