/*
 * Discovers DNS-SD services on the local network for a list of service types, one type at a time,
 * and passes each resolved service to one caller-supplied DiscoveryListener. startSearch stores
 * the types and starts the first. Each type runs in its own NsdServiceDiscovery, which collects
 * services until a timeout stops discovery, resolves them one by one, then calls onFinished.
 * onFinished releases the multicast lock and advances a shared index, so types never overlap. When
 * the list runs out, or stopDiscovery clears it, the caller's onDiscoveryStopped is called with an
 * empty string as the end signal.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.suggestion.nsd

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class NsdHelper(context: Context) {
    private val nsdManager: NsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val wifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Every started per-type discovery is kept here so stopDiscovery can stop it.
     */
    private var searches = ArrayList<NsdServiceDiscovery>()
    private val serviceNames = ArrayList<String>()

    /**
     * Position in serviceNames of the type being searched; only onFinished advances it.
     */
    private var index = 0

    private fun startService(serviceName: String) {
        // A multicast lock lets Wi-Fi receive the multicast packets mDNS needs; each type acquires
        // its own and releases it once, in onFinished.
        val multicastLock = wifiManager.createMulticastLock("multicastLock")
        multicastLock.setReferenceCounted(true)

        // Runs once per type. With two types: after the first, index becomes 1 and 2 > 1 starts
        // the second; after the second, index becomes 2, 2 > 2 fails and the caller is told
        // discovery ended.
        val onFinished: () -> Unit = {
            multicastLock.release()

            index++
            if (serviceNames.size > index) {
                startService(serviceNames[index])
            } else {
                discoveryListener?.onDiscoveryStopped("")
            }
        }
        // An error releases the lock and then starts the next type or signals the end.
        val onError: (Int) -> Unit = { errorCode ->
            onFinished()
        }

        multicastLock.acquire()
        startServiceDiscovery(serviceName, onFinished, onError)
    }

    private fun startServiceDiscovery(
        serviceName: String, onFinished: () -> Unit,
        onError: (errorCode: Int) -> Unit
    ) {
        // Discovery starts only once startSearch has set a listener.
        discoveryListener?.let {
            val nsdServiceDiscovery =
                NsdServiceDiscovery(
                    nsdManager,
                    serviceName,
                    it,
                    onFinished,
                    onError
                )
            nsdServiceDiscovery.start()
            searches.add(nsdServiceDiscovery)
        }
    }

    fun stopDiscovery() {
        // Clearing the names first makes the next onFinished see size 0 and report the end instead
        // of starting another type.
        serviceNames.clear()
        searches.forEach { it.stop() }
    }

    fun startSearch(
        discoveryListener: NsdManager.DiscoveryListener,
        serviceNames: List<String>
    ) {
        this.discoveryListener = discoveryListener
        this.serviceNames.clear()
        this.serviceNames.addAll(serviceNames)
        index = 0
        // first() throws NoSuchElementException on an empty list, so at least one type is
        // required.
        startService(this.serviceNames.first())
    }

    private class NsdServiceDiscovery(
        private val nsdManager: NsdManager,
        private val serviceType: String,
        private val listener: NsdManager.DiscoveryListener,
        private val onFinished: () -> Unit,
        private val onError: (errorCode: Int) -> Unit
    ) {
        /**
         * cancelChildren on this job drops pending timeouts; cancel in stop makes it inactive,
         * which onDiscoveryStopped checks.
         */
        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.Default + job)

        /**
         * Keyed by service name, so a service reported twice is kept once, with the later info.
         */
        private var resolvedServices = HashMap<String, NsdServiceInfo>()

        private val internalListener = object : NsdManager.DiscoveryListener {
            // A failed start still ends this type through onError, so the chain moves on; errors
            // from the stop attempt are ignored.
            override fun onStartDiscoveryFailed(service: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {
                }
                onError.invoke(errorCode)
            }

            override fun onStopDiscoveryFailed(service: String, errorCode: Int) {
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: Exception) {
                }
                onError.invoke(errorCode)
            }

            // Stops the discovery after the given delay in milliseconds
            private fun scheduleTimeout(delay: Int = 4000) {
                job.cancelChildren()
                scope.launch {
                    delay(delay.toLong())
                    stopServiceDiscovery()
                }
            }


            // The first service has 15 s to appear; one found at 3 s swaps this for the 4 s
            // timeout, stopping discovery at 7 s unless more arrive.
            override fun onDiscoveryStarted(p0: String?) {
                listener.onDiscoveryStarted(p0)
                scheduleTimeout(15000)
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // every found service restarts the shorter timeout
                scheduleTimeout()

                resolvedServices[serviceInfo.serviceName] = serviceInfo
            }

            override fun onServiceLost(p0: NsdServiceInfo?) {
            }

            override fun onDiscoveryStopped(p0: String?) {
                job.cancelChildren()
                // With no services found, or after stop, there is nothing to resolve, so the type
                // finishes at once.
                if (resolvedServices.isEmpty() || !job.isActive) {
                    onFinished.invoke()
                    return
                }
                // Each suspend waits until ResolveCallback resumes it, on success or failure, so
                // resolves run one at a time and onFinished follows the last.
                scope.launch {
                    resolvedServices.entries.forEach { service ->
                        suspendCancellableCoroutine<NsdServiceInfo> {
                            resolveService(service.value, ResolveCallback(it, service))
                        }
                    }
                    onFinished.invoke()
                }
            }

        }

        /**
         * Number of failed resolves; discovery is stopped after more than 50
         */
        private var failureCount = 0

        fun start() {
            nsdManager.discoverServices(
                serviceType,
                NsdManager.PROTOCOL_DNS_SD,
                internalListener
            )
        }

        /**
         * Cancelling the job also ends any pending timeout or resolve loop.
         */
        fun stop() {
            try {
                stopServiceDiscovery()
                job.cancel()
            } catch (e: Exception) {
            }

        }

        private fun stopServiceDiscovery() {
            try {
                nsdManager.stopServiceDiscovery(internalListener)
            } catch (e: Exception) {
            }
        }

        private fun resolveService(
            serviceInfo: NsdServiceInfo,
            resolveListener: NsdManager.ResolveListener
        ) {
            nsdManager.resolveService(serviceInfo, resolveListener)
        }

        private inner class ResolveCallback(
            private val continuation: CancellableContinuation<NsdServiceInfo>,
            service: MutableMap.MutableEntry<String, NsdServiceInfo>,
        ) : NsdManager.ResolveListener {
            /**
             * A failed resolve still resumes the loop, but its info never reaches the caller.
             */
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                failureCount++
                if (failureCount > 50) {
                    stopServiceDiscovery()
                }
                continuation.resume(serviceInfo)
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Only resolved services reach the caller, through its onServiceFound.
                listener.onServiceFound(serviceInfo)
                continuation.resume(serviceInfo)
            }
        }
    }
}
