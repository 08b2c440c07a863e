package com.server.auditor.ssh.client.app

import androidx.lifecycle.MutableLiveData
import com.server.auditor.ssh.client.app.repository.BellSettings
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository
import com.server.auditor.ssh.client.app.repository.NotificationsCache
import com.server.auditor.ssh.client.app.repository.SyncRestProvider
import com.server.auditor.ssh.client.app.repository.UsernameProvider
import com.server.auditor.ssh.client.navigation.ForcedActionIdsStore
import com.server.auditor.ssh.client.navigation.NotificationsInteractor
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import java.io.IOException

/**
 * The app-wide services built on the preference store, each made once per store (the app opens
 * one store when it starts).
 */
object AppServices {

    private val preferences: AppPreferences
        get() = AppPreferences2.getInstance().getPreferences()

    private class Services(val preferences: AppPreferences) {
        val forcedActionIdsStore: ForcedActionIdsStore by lazy { ForcedActionIdsStore(preferences) }

        val bellSettings: BellSettings by lazy { BellSettings(preferences) }

        /** The in-app messages, shared by every screen that shows them or the bell. */
        val notificationsInteractor: NotificationsInteractor by lazy {
            NotificationsInteractor(
                NotificationsCache(preferences),
                InAppNotificationsApiRepository(syncRestProvider),
                bellSettings
            )
        }

        val accountFetchStatus = MutableLiveData("")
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

    val forcedActionIdsStore: ForcedActionIdsStore
        get() = services().forcedActionIdsStore

    val bellSettings: BellSettings
        get() = services().bellSettings

    val notificationsInteractor: NotificationsInteractor
        get() = services().notificationsInteractor

    @JvmStatic
    fun getInstance(): AppServices = this

    /**
     * Where the last account fetch stands: "" (none yet), "processing", "success", "failed" (the
     * server refused) or "offline" (no answer). One per store: a fetch answers the app that asked.
     */
    val accountFetchStatus: MutableLiveData<String>
        get() = services().accountFetchStatus

    /**
     * Reads the account from the server in the background and keeps its plan state (the expired
     * screen type) in the preferences, as the account screens read it.
     */
    fun fetchAccount() {
        val accountFetchStatus = accountFetchStatus
        accountFetchStatus.postValue("processing")
        val apiKey = AppPreferences2.getInstance().getApiKey()
        if (apiKey == null) {
            accountFetchStatus.postValue("failed")
            return
        }
        val preferences = preferences
        Thread({
            val status = try {
                val response = RetrofitHelper.getAuthSyncRestInterface(apiKey).getBulkAccount().execute()
                val account = response.body()?.account
                if (response.isSuccessful && account != null) {
                    val editor = preferences.edit()
                    if (account.expiredScreenType != null) {
                        editor.putString("expired_screen_type", account.expiredScreenType)
                    } else {
                        editor.remove("expired_screen_type")
                    }
                    editor.putString("key_account_user_type", account.userType)
                    editor.putString("key_account_plan_type", account.planType)
                    editor.putString("key_account_period_from", account.currentPeriod?.from)
                    editor.putString("key_account_period_until", account.currentPeriod?.until)
                    val team = response.body()?.team
                    editor.putString("key_account_team_name", team?.name)
                    editor.putString("key_account_team_owner", team?.owner)
                    if (team != null) {
                        editor.putBoolean("key_is_team_owner", team.isOwner == true)
                    } else {
                        editor.remove("key_is_team_owner")
                    }
                    editor.commit()
                    "success"
                } else {
                    "failed"
                }
            } catch (e: IOException) {
                "offline"
            }
            accountFetchStatus.postValue(status)
        }, "account-fetch").start()
    }

    @JvmStatic
    fun getCryptoCodeApi(): SyncRestProvider = syncRestProvider

    @JvmStatic
    fun getCryptoMigrationApi(): UsernameProvider =
        UsernameProvider { AppPreferences2.getInstance().getApiKey() }
}
