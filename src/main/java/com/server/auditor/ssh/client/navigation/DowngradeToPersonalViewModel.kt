/*
 * Drives the switch from a team trial to a personal account. When a view is attached, it fetches
 * the user's shared data from the sync API, maps each kind of record into the remote models of a
 * deactivation request, posts that request, and stores the returned account and team state
 * locally. UI calls run in a main-thread coroutine scope, while the network and mapping work runs
 * on a single-thread dispatcher; onCleared tears both down. A view must be attached through
 * getView before the back, cancel or retry handlers run, because each of them uses the stored
 * view.
 */
package com.server.auditor.ssh.client.navigation

import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.ApiSyncProvider
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.KeyStoreCallbacks
import com.server.auditor.ssh.client.crypto.KeyStoreSyncProvider
import com.server.auditor.ssh.client.crypto.SyncModelMapper
import com.server.auditor.ssh.client.fragments.hostngroups.GroupFormState
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeactivateTeamRequestBody
import com.server.auditor.ssh.client.synchronization.api.models.bulk.GroupRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.HostRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.IdentityRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.ProxyRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.SnippetRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.SshConfigRemote
import com.server.auditor.ssh.client.synchronization.api.models.bulk.TagRemote
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.analytics.Analytics
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketTimeoutException
import java.util.concurrent.Executors

class DowngradeToPersonalViewModel : ViewModel(), DowngradeContract {

    /**
     * Supervisor job, so a failing child does not cancel the scope and a later retry can still
     * launch; cancelling it in onCleared stops any downgrade still running.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * A one-thread executor, so the fetch, mapping and post of a run happen in order on one
     * thread; it must be closed in onCleared or its thread stays alive.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * Set only by getView, so onBackClicked, onCancelClicked and onRetryClicked throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var view: DowngradeContract.DowngradeView

    /**
     * Builds the deactivation body from the fetched data, one list per record kind. Each record is
     * registered with its kind's callbacks before it is mapped. Mapping keeps the record's own id
     * as a Long and reduces each nested reference to that object's id, so a missing reference
     * gives null rather than failing. Every remote model is built with false as its last argument,
     * and the lists this method does not fill are sent empty.
     */
    private fun toDeactivateRequestBody(data: BulkModelFullData): DeactivateTeamRequestBody {
        val apiHelper = ApiSyncProvider(EncryptionHelper())
        val apiSyncHelper = SyncModelMapper(apiHelper)
        val kHelper = KeyStoreSyncProvider(EncryptionHelper())
        val keyStoreSyncHelper = SyncModelMapper(kHelper)
        val cbp = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val groupCallbacks = cbp
        val hostCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val sshConfigCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val snippetCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val proxyCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val identityCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)
        val tagCallbacks = KeyStoreCallbacks.Callbacks(apiSyncHelper, keyStoreSyncHelper)

        // A group's parent comes from parentGroupId() and not from a nested object, unlike the
        // config references beside it.
        val groups = data.groups.map {
            groupCallbacks.register(it, GroupFullData::class.java)
            GroupRemote(
                it.id.toLong(),
                it.sshConfigId?.id?.toLong(),
                it.telnetConfigId?.id?.toLong(),
                it.updatedAt,
                it.parentGroupId(),
                it.label,
                false
            )
        }

        val hosts = data.hosts.map {
            hostCallbacks.register(it, HostFullData::class.java)
            HostRemote(
                it.address,
                it.label,
                it.osName,
                it.icon,
                it.sshConfig?.id?.toLong(),
                it.telnetConfig?.id?.toLong(),
                it.group?.id?.toLong(),
                it.id.toLong(),
                it.updatedAt,
                it.interactionDate,
                it.backspaceType,
                false
            )
        }

        // The largest mapping: the config's terminal and connection settings are copied as they
        // are, and its identity, proxy and startup snippet references are reduced to ids.
        val sshConfigs = data.sshConfigs.map {
            sshConfigCallbacks.register(it, SshConfigFullData::class.java)
            SshConfigRemote(
                it.colorScheme,
                it.port,
                it.fontSize,
                it.isStrictHostKeyCheck,
                it.isUseSshKey,
                it.timeout,
                it.isIsForwardPorts,
                it.keepAlivePackages,
                it.charset,
                it.isCursorBlink,
                it.isUseMosh,
                it.mMoshServerCommand,
                it.identityId?.id?.toLong(),
                it.proxyId?.id?.toLong(),
                it.startupSnippetId?.id?.toLong(),
                it.id.toLong(),
                it.updatedAt,
                it.mEnvVariables,
                it.useAgentForwarding,
                false
            )
        }

        val snippets = data.snippets.map {
            snippetCallbacks.register(it, SnippetFullData::class.java)
            SnippetRemote(
                it.label,
                it.expression,
                it.autoClose,
                it.id.toLong(),
                it.updatedAt,
                false
            )
        }

        val proxies = data.proxies.map {
            proxyCallbacks.register(it, ProxyFullData::class.java)
            ProxyRemote(
                it.type,
                it.hostname,
                it.port,
                it.identityId?.id?.toLong(),
                it.id.toLong(),
                it.updatedAt,
                false
            )
        }

        val identities = data.sshIdentities.map {
            identityCallbacks.register(it, IdentityFullData::class.java)
            IdentityRemote(
                it.username,
                it.label,
                it.password,
                it.sshKeyId?.id?.toLong(),
                it.id.toLong(),
                it.updatedAt,
                it.isVisible,
                false
            )
        }

        val tags = data.tags.map {
            tagCallbacks.register(it, TagFullData::class.java)
            TagRemote(
                it.label,
                it.id.toLong(),
                it.updatedAt,
                false
            )
        }

        // Argument order must match the DeactivateTeamRequestBody constructor; the empty lists
        // fill the positions of record kinds that are not collected here.
        return DeactivateTeamRequestBody(
            groups,
            sshConfigs,
            emptyList(),
            hosts,
            identities,
            emptyList(),
            tags,
            emptyList(),
            emptyList(),
            proxies,
            snippets,
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList()
        )
    }

    /**
     * Shows the progress state on the main thread, runs fetch, map and post on the worker
     * dispatcher, and only reports success once all three finish without throwing. The catch for
     * SocketTimeoutException must stay above the Throwable catch, or timeouts would fall into the
     * generic branch.
     */
    private suspend fun startDowngrade(view: DowngradeContract.DowngradeView) {
        try {
            view.showSettingUpAccount()

            withContext(dispatcher) {
                val data = fetchSharedDataForDeactivate()
                val requestBody = toDeactivateRequestBody(data)
                deactivateTeamTrial(requestBody)
            }

            view.onOptionOneSelected()
        } catch (e: SocketTimeoutException) {
            view.showOfflineError()
        } catch (e: Throwable) {
            // A downgrade cancelled because the view model was cleared reports nothing.
            if (e is CancellationException) throw e
            // For other failures the reported message depends on a fresh connectivity check:
            // online gives the generic error, offline gives the offline error.
            asyncOnlineChecker { isOnline ->
                if (isOnline) {
                    view.showOopsError()
                } else {
                    view.showOfflineError()
                }
            }
        }
    }

    /**
     * Posts the request and copies the returned account and team state into preferences. With no
     * API key or no authorization it returns without sending anything or changing any stored
     * value.
     */
    private suspend fun deactivateTeamTrial(requestBody: DeactivateTeamRequestBody) {
        val apiKey = AppPreferences.getInstance().apiKey
        if (apiKey == null || apiKey.authorization == null) {
            return
        }

        val rest = RetrofitHelper.getAuthSyncRestInterface(apiKey)
        val response = rest.postDeactivateTeamTrial(requestBody)

        // One editor collects every preference change, and they are applied together at the end;
        // plan type, pro mode and secure storage are written through their own calls, outside this
        // editor.
        val editor = AppPreferences.getInstance().getPreferences().edit()
        val account = response.account

        if (account != null) {
            AppPreferences.getInstance().setPlanType(account.planType)

            editor.putString("key_account_now", account.now)
            editor.putString("key_account_user_type", account.userType)

            // A missing current period removes both period keys, so stale dates from the trial do
            // not linger.
            if (account.currentPeriod != null) {
                editor.putString(
                    "key_user_account_period_from",
                    account.currentPeriod.from
                )
                editor.putString(
                    "key_user_account_period_until",
                    account.currentPeriod.until
                )
            } else {
                editor.remove("key_user_account_period_from")
                editor.remove(
                    "key_user_account_period_until"
                )
            }

            if (account.authorizedFeatures != null) {
                // When authorizedFeatures is present but the promotion flag is null, the stored
                // flag is left as it was; only a missing authorizedFeatures removes it.
                if (account.authorizedFeatures.showCreateTeamPromotions != null) {
                    editor.putBoolean(
                        "authorized_feature_show_create_team_promo",
                        account.authorizedFeatures.showCreateTeamPromotions
                    )
                }
            } else {
                editor.remove("authorized_feature_show_create_team_promo")
            }

            if (account.expiredScreenType != null) {
                editor.putString("expired_screen_type", account.expiredScreenType)
            } else {
                editor.remove("expired_screen_type")
            }

            val team = response.team

            // With a team, its name and owner go to secure storage as UTF-8 bytes and the team id
            // goes to analytics.
            if (team != null) {
                AppPreferences.getInstance().secureStorage.write(
                    "7465616D5F696E666F5F6E616D65",
                    team.name.toByteArray(Charsets.UTF_8)
                )

                AppPreferences.getInstance().secureStorage.write(
                    "7465616D5F696E666F5F6F776E6572",
                    team.owner.toByteArray(Charsets.UTF_8)
                )
                editor.putBoolean("key_is_team_owner", team.isOwner)

                Analytics.getInstance()
                    .setTeamId(team.id)
            } else {
                // Without a team, four secure-storage entries, the owner flag and the analytics
                // team id are all cleared, which drops more than the team branch writes.
                AppPreferences.getInstance().secureStorage.remove("7465616D5F696E666F5F6E616D65")
                AppPreferences.getInstance().secureStorage.remove("7465616D5F696E666F5F6F776E6572")
                AppPreferences.getInstance().secureStorage.remove("7465616D5F72656D6F74655F656E6372797074696F6E5F6B6579")
                AppPreferences.getInstance().secureStorage.remove("7465616D5F6F776E65725F7075626C69635F6B6579")
                editor.remove("key_is_team_owner")

                Analytics.getInstance().clearTeamId()
            }

            AppPreferences.getInstance().setProMode(account.proMode)
        }

        // Runs even when the response has no account, in which case the editor holds no changes;
        // the form-state reset that follows runs in both cases.
        editor.apply()
        GroupFormState().reset()
    }

    /**
     * Missing credentials throw here, so startDowngrade treats them like any other failure and
     * shows the oops or offline error depending on connectivity.
     */
    private suspend fun fetchSharedDataForDeactivate(): BulkModelFullData {
        val apiKey = AppPreferences.getInstance().apiKey
        if (apiKey == null || apiKey.authorization == null) {
            throw IllegalStateException("Apikey is incorrect")
        }
        val rest = RetrofitHelper.getAuthSyncRestInterface(apiKey)
        return rest.requestUserSharedDataForDeactivate()
    }

    /**
     * Attaching a view stores it and starts a downgrade right away; each call launches a new run.
     */
    override fun getView(view: DowngradeContract.DowngradeView) {
        this.view = view

        scope.launch { startDowngrade(view) }
    }

    /**
     * The three option handlers only forward to the given listener and keep no state.
     */
    fun onOptionOneSelected(listener: DowngradeContract.OptionOneListener) = listener.bindViews()

    fun onOptionTwoSelected(listener: DowngradeContract.OnRetryCallback) = listener.initRetryView()

    fun onOptionThreeSelected(listener: DowngradeContract.OptionThreeListener) =
        listener.bindViews()

    /**
     * Back and cancel both reach the view's back handler, so they behave the same.
     */
    override fun onBackClicked() {
        view.onBackClicked()
    }

    override fun onCancelClicked() {
        view.onBackClicked()
    }

    /**
     * Reruns the whole sequence against the last attached view, including a new fetch of the
     * shared data.
     */
    override fun onRetryClicked() {
        scope.launch { startDowngrade(view) }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the job first stops any run in progress, and closing the dispatcher
        // afterwards shuts down its worker thread.
        job.cancel()
        dispatcher.close()
    }
}
