/*
 * Stores the last keys and region, starts loads through its interactor and turns the interactor's
 * callbacks into listener events. refresh repeats the last load, and onCleared cancels the load
 * and drops the listeners.
 */
package com.server.auditor.ssh.client.aws.bucketimport

import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.models.HostBucketWrapper

/**
 * Runs the loads through AwsS3BucketLoader: an empty result is reported as empty, a load given up
 * because the device is offline or a failed listing as an unreachable network.
 */
class BucketsViewModelImpl : ViewModel(), BucketsViewModel, BucketsInteractor.BucketsCallback {

    private val listeners = mutableListOf<BucketsViewModel.BucketsViewModelListener>()
    /**
     * Built with this view model as its callback, so load results arrive through the
     * BucketsCallback methods below.
     */
    private val interactor: BucketsInteractor = AwsS3BucketLoader(this)

    private var accessKey: String? = null
    private var secretKey: String? = null
    private var regionName: String? = null

    override fun addListener(listener: BucketsViewModel.BucketsViewModelListener) {
        listeners.add(listener)
    }

    override fun loadBuckets(accessKey: String, secretKey: String, regionName: String) {
        this.accessKey = accessKey
        this.secretKey = secretKey
        this.regionName = regionName
        interactor.loadBuckets(accessKey, secretKey, regionName)
    }

    override fun refresh() {
        // Before any loadBuckets call there are no keys, so refresh does nothing.
        val access = accessKey ?: return
        val secret = secretKey ?: return
        interactor.loadBuckets(access, secret, regionName ?: "")
    }

    override fun showLoading() {
        listeners.forEach { it.onLoadingStarted() }
    }

    override fun hideLoading() {
        // Each call to hide loading reaches listeners as an unreachable network.
        listeners.forEach { it.onNetworkUnreachable() }
    }

    override fun onBucketsLoaded(list: List<HostBucketWrapper>) {
        if (list.isEmpty()) {
            listeners.forEach { it.onBucketsEmpty() }
        } else {
            listeners.forEach { it.onBucketsLoaded(list) }
        }
    }

    override fun onCleared() {
        // After this, no listener hears of a load that is still finishing.
        interactor.cancel()
        listeners.clear()
        super.onCleared()
    }
}
