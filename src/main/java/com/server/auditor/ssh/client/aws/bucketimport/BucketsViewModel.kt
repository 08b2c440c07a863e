package com.server.auditor.ssh.client.aws.bucketimport

import com.server.auditor.ssh.client.models.HostBucketWrapper

/** The bucket list screen's state: loads the buckets for the keys given and tells its listeners. */
interface BucketsViewModel {

    fun addListener(listener: BucketsViewModelListener)

    fun loadBuckets(accessKey: String, secretKey: String, regionName: String)

    /** Loads again with the keys of the last load. */
    fun refresh()

    interface BucketsViewModelListener {
        fun onLoadingStarted()

        fun onBucketsLoaded(list: List<HostBucketWrapper>)

        fun onNetworkUnreachable()

        fun onBucketsEmpty()
    }
}
