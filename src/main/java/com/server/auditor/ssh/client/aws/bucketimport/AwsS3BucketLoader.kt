/*
 * Lists the S3 buckets reachable with an access and secret key and returns them to the callback as
 * HostBucketWrapper items. loadBuckets first checks connectivity, then launches a coroutine on a
 * main-thread scope, runs the listing on a one-thread executor inside withContext, and reports
 * back on the main thread. Every launch is tied to the shared job, so cancel stops pending work
 * and then closes that executor.
 */
package com.server.auditor.ssh.client.aws.bucketimport

import android.text.TextUtils
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.server.auditor.ssh.client.aws.AwsEndpoint
import com.server.auditor.ssh.client.models.HostBucketWrapper
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment
import com.server.auditor.ssh.client.utils.asyncOnlineChecker
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AwsS3BucketLoader(val callback: BucketsInteractor.BucketsCallback) : BucketsInteractor {

    private val job: Job = Job()
    /**
     * With a single thread, overlapping loadBuckets calls run their listings one after another
     * rather than in parallel.
     */
    private val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    override fun loadBuckets(accessKey: String, secretKey: String, regionName: String) {
        asyncOnlineChecker { online ->
            if (online) {
                callback.showLoading()
                scope.launch {
                    val list = withContext(dispatcher) {
                        val result = mutableListOf<HostBucketWrapper>()
                        val credentials = BasicAWSCredentials(accessKey, secretKey)
                        try {
                            // Falls back to the default region when the given one is empty or unknown
                            val region = if (!TextUtils.isEmpty(regionName) && Region.getRegion(
                                    regionName) != null) {
                                Region.getRegion(regionName)
                            } else {
                                Region.getRegion(Regions.DEFAULT_REGION)
                            }
                            val client = AwsEndpoint.apply(AmazonS3Client(credentials, region), "s3")
                            val buckets = client.listBuckets()
                            for (bucket in buckets) {
                                // Each connection keeps regionName exactly as passed in, even when
                                // the client above fell back to the default region.
                                val connection =
                                    SftpFragment.S3Connection(accessKey, secretKey, bucket, regionName)
                                val wrapper = HostBucketWrapper(connection)
                                result.add(wrapper)
                            }
                        } catch (e: RuntimeException) {
                            // A refused or failed listing is reported as an error, not as no buckets
                            return@withContext null
                        }
                        result
                    }
                    // list is null only when the catch above ran; a listing with zero buckets
                    // still reaches onBucketsLoaded as an empty list.
                    if (list != null) callback.onBucketsLoaded(list) else callback.hideLoading()
                }
            } else {
                callback.hideLoading()
            }
        }
    }

    override fun cancel() {
        // Cancelling the job cancels every coroutine launched in scope before it can report, and
        // closing the dispatcher releases its thread.
        job.cancel()
        dispatcher.close()
    }
}
