package com.server.auditor.ssh.client.aws.bucketimport

import com.server.auditor.ssh.client.models.HostBucketWrapper

/** Loads the buckets that a pair of AWS keys can reach, telling its callback on the main thread. */
interface BucketsInteractor {

    fun loadBuckets(accessKey: String, secretKey: String, regionName: String)

    fun cancel()

    interface BucketsCallback {
        fun showLoading()

        fun hideLoading()

        fun onBucketsLoaded(list: List<HostBucketWrapper>)
    }
}
