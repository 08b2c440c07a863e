package com.server.auditor.ssh.client.app

import com.server.auditor.ssh.client.app.repository.BellSettings
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository
import com.server.auditor.ssh.client.app.repository.NotificationsCache
import com.server.auditor.ssh.client.app.repository.SyncRestProvider
import com.server.auditor.ssh.client.app.repository.UsernameProvider
import com.server.auditor.ssh.client.navigation.ForcedActionIdsStore
import com.server.auditor.ssh.client.navigation.NotificationsInteractor

/**
 * The app-wide services built on the preference store, each made once per store (the app opens
 * one store when it starts).
 */
object AppServices {

    private val preferences: AppPreferences
        get() = AppPreferences2.getInstance().getPreferences()

    private class Services(val preferences: AppPreferences) {
        val navigator: ForcedActionIdsStore by lazy { ForcedActionIdsStore(preferences) }

        val bellSettings: BellSettings by lazy { BellSettings(preferences) }

        /** The in-app messages, shared by every screen that shows them or the bell. */
        val router: NotificationsInteractor by lazy {
            NotificationsInteractor(
                NotificationsCache(preferences),
                InAppNotificationsApiRepository(syncRestProvider),
                bellSettings
            )
        }
    }

    private var services: Services? = null

    @Synchronized
    private fun services(): Services {
        val current = services
        if (current != null && current.preferences === preferences) {
            return current
        }
        return Services(preferences).also { services = it }
    }

    /** The signed-in account's REST interface, read anew on each call. */
    private val syncRestProvider: SyncRestProvider by lazy {
        SyncRestProvider { AppPreferences2.getInstance().getApiKey() }
    }

    val navigator: ForcedActionIdsStore
        get() = services().navigator

    val bellSettings: BellSettings
        get() = services().bellSettings

    val router: NotificationsInteractor
        get() = services().router

    @JvmStatic
    fun getInstance(): AppServices = this

    @JvmStatic
    fun getCryptoCodeApi(): SyncRestProvider = syncRestProvider

    @JvmStatic
    fun getCryptoMigrationApi(): UsernameProvider =
        UsernameProvider { AppPreferences2.getInstance().getApiKey() }
}
