package com.server.auditor.ssh.client.app

import com.server.auditor.ssh.client.app.repository.BellSettings
import com.server.auditor.ssh.client.navigation.ForcedActionIdsStore

/**
 * The app-wide services built on the preference store, each made once on first use.
 */
object AppServices {

    private val preferences: AppPreferences
        get() = AppPreferences2.getInstance().getPreferences()

    val navigator: ForcedActionIdsStore by lazy { ForcedActionIdsStore(preferences) }

    val bellSettings: BellSettings by lazy { BellSettings(preferences) }

    @JvmStatic
    fun getInstance(): AppServices = this


}
