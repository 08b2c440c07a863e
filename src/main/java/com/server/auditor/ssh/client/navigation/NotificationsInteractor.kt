/*
 * Loads in-app notifications in two stages, first from the local cache and then from the remote
 * API, and publishes each result to a LiveData that observers get through getNotifications.
 * forceTriggerRequestNotifications starts the load on a main-thread coroutine scope, while both
 * reads switch to the IO dispatcher. A running flag keeps a second call from starting while one is
 * underway. A successful network response overwrites the cache and any network failure clears it,
 * so the next cached read reflects the last remote outcome.
 */
package com.server.auditor.ssh.client.navigation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.repository.BellSettings
import com.server.auditor.ssh.client.app.repository.InAppNotificationsApiRepository
import com.server.auditor.ssh.client.app.repository.NotificationsCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationsInteractor(
    private val cache: NotificationsCache,
    private val remoteSource: InAppNotificationsApiRepository,
    private val featureGate: BellSettings
) {
    /**
     * With a SupervisorJob, a failure in one launched load does not cancel the scope, so later
     * triggers can still launch.
     */
    private val parentJob = SupervisorJob()
    /**
     * The Main dispatcher is needed because LiveData.value may only be set on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + parentJob)

    /**
     * The current load, kept so stop can cancel it.
     */
    private var job: Job? = null
    private var running: Boolean = false
    
    private val notificationsLiveData: MutableLiveData<InAppMessageContainer> = MutableLiveData()
    /**
     * Built on the first getNotifications call without locking (NONE) and then reused, so every
     * observer gets the same filtered stream; an update equal to the last value is not passed on.
     */
    private val notificationsLiveDataLazy by lazy(LazyThreadSafetyMode.NONE) {
        Transformations.distinctUntilChanged(notificationsLiveData)
    }

    suspend fun readCachedNotifications(): InAppMessageContainer {
        return withContext(Dispatchers.IO) {
            // Only Success yields data; Empty and Failure both give an empty container still
            // flagged fromCache = true.
            when (val result = cache.loadCache()) {
                is NotificationsCache.CacheResult.Success -> {
                    val response = result.result

                    InAppMessageContainer(
                        /* fromCache = */ true,
                        /* cursor = */ response.meta?.dotType ?: "",
                        /* notifications = */ response.objects.orEmpty().map { notification ->
                            InAppMessageModel(
                                /* internalId = */ notification.id,
                                /* forceToDoAction = */ notification.forceToDoAction,
                                /* isDismissible = */ notification.isDismissible,
                                /* isSeen = */ notification.isSeen,
                                /* internalType = */ notification.type,
                                /* createdAt = */ notification.createdAt,
                                /* title = */ notification.title,
                                /* body = */ notification.body,
                                /* buttonName = */ notification.buttonName,
                                /* action = */ notification.action
                            )
                        }
                    )
                }
                // NotificationsCache.CacheResult.Empty, NotificationsCache.CacheResult.Failure
                else -> {
                    InAppMessageContainer(
                        /* fromCache = */ true,
                        /* cursor = */ "",
                        /* notifications = */ emptyList()
                    )
                }
            }
        }
    }


    suspend fun readNotificationsAsync(): InAppMessageContainer {
        return withContext(Dispatchers.IO) {
            when (val result = remoteSource.requestInAppMessages()) {
                is InAppNotificationsApiRepository.Result.Success -> {
                    // The raw response is stored before mapping, so the next
                    // readCachedNotifications returns exactly this payload.
                    cache.saveCache(result.result)

                    InAppMessageContainer(
                        /* fromCache = */ false,
                        /* cursor = */ result.result.meta?.dotType ?: "",
                        /* notifications = */ result.result.objects.orEmpty().map { notification ->
                            InAppMessageModel(
                                /* internalId = */ notification.id,
                                /* forceToDoAction = */ notification.forceToDoAction,
                                /* isDismissible = */ notification.isDismissible,
                                /* isSeen = */ notification.isSeen,
                                /* internalType = */ notification.type,
                                /* createdAt = */ notification.createdAt,
                                /* title = */ notification.title,
                                /* body = */ notification.body,
                                /* buttonName = */ notification.buttonName,
                                /* action = */ notification.action
                            )
                        }
                    )
                }
                is InAppNotificationsApiRepository.Result.Failed -> {
                    // A failed response wipes the cache, so stale notifications are not shown on
                    // the next cached read.
                    cache.clearCache()

                    InAppMessageContainer(
                        /* fromCache = */ false,
                        /* cursor = */ "",
                        /* notifications = */ emptyList()
                    )
                }
                is InAppNotificationsApiRepository.Result.Error -> {
                    val error = result.exception
                    // A thrown error is handled the same way: the cache is cleared and an empty,
                    // non-cached container is returned.
                    cache.clearCache()

                    InAppMessageContainer(
                        /* fromCache = */ false,
                        /* cursor = */ "",
                        /* notifications = */ emptyList()
                    )
                }
            }
        }
    }


    fun stop() {
        // Cancelling skips the coroutine's final running = false, so the flag is reset here,
        // letting the next trigger start a fresh load.
        job?.cancel()
        job = null
        running = false
    }


    fun forceTriggerRequestNotifications() {
        // Two gates, a resource flag and the BellSettings check, must both pass; otherwise nothing
        // loads and the LiveData keeps its previous value.
        val isEnabled = TermiusApplication.getAppContext().resources.getBoolean(R.bool.ft_notification_bell_enable)
        if (!isEnabled) {
            return
        }

        if (!featureGate.isBellEnabled()) {
            return
        }

        // A call made while a load is in flight is dropped, not queued.
        if (running) {
            return
        }

        running = true

        // With running false, any job still referenced has already finished or been stopped.
        job?.cancel()
        job = scope.launch {
            // Cached data is published first so observers can render at once, then the network
            // result replaces it. For example, 3 cached items followed by 5 fetched ones give two
            // emissions, while a result equal to the cached one is filtered out.
            notificationsLiveData.value = readCachedNotifications()
            notificationsLiveData.value = readNotificationsAsync()
            // Reached only after both reads return; a cancelled job never gets here.
            running = false
        }
    }


    /**
     * Returns the same distinct-filtered LiveData instance on every call.
     */
    fun getNotifications(): LiveData<InAppMessageContainer> = notificationsLiveDataLazy


}
