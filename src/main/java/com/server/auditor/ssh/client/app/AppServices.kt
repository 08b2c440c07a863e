package com.server.auditor.ssh.client.app

import com.server.auditor.ssh.client.app.repository.BellSettings
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository
import com.server.auditor.ssh.client.app.repository.NotificationsCache
import com.server.auditor.ssh.client.app.repository.SyncRestProvider
import com.server.auditor.ssh.client.app.repository.UsernameProvider
import com.server.auditor.ssh.client.navigation.ForcedActionIdsStore
import com.server.auditor.ssh.client.navigation.NotificationsInteractor

/**
 * The app-wide services built on the preference store, each made once on first use.
 */
object AppServices {

    private val preferences: AppPreferences
        get() = AppPreferences2.getInstance().getPreferences()

    val navigator: ForcedActionIdsStore by lazy { ForcedActionIdsStore(preferences) }

    val bellSettings: BellSettings by lazy { BellSettings(preferences) }

    /** The signed-in account's REST interface, read anew on each call. */
    private val syncRestProvider: SyncRestProvider by lazy {
        SyncRestProvider { AppPreferences2.getInstance().getApiKey() }
    }

    /** The in-app messages, shared by every screen that shows them or the bell. */
    val router: NotificationsInteractor by lazy {
        NotificationsInteractor(
            NotificationsCache(preferences),
            InAppNotificationsApiRepository(syncRestProvider),
            bellSettings
        )
    }

    @JvmStatic
    fun getCryptoCodeApi(): SyncRestProvider = syncRestProvider

    @JvmStatic
    fun getCryptoMigrationApi(): UsernameProvider =
        UsernameProvider { AppPreferences2.getInstance().getApiKey() }

    @JvmStatic
    fun getInstance(): AppServices = this


}
