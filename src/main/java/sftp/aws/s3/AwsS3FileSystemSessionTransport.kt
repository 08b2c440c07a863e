/*
 * Exposes one S3 bucket through the session-transport interface, turning paths into object keys
 * with no leading slash and treating keys that end in "/" as folders. A listing fetches every
 * object summary in the bucket, page by page, on a one-thread IO dispatcher. It then rebuilds the
 * S3Tree cache, and parseS3Finished turns the current folder's children into ls-style entries.
 * Size totals and delete/download preparation walk that cache through scanFolders and
 * listDirectory, so they only see what the last listing loaded. Mutating calls launch on a
 * main-thread scope, run the client request on the IO dispatcher and answer through listener
 * callbacks.
 */
package sftp.aws.s3

import android.text.TextUtils

import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.Bucket
import com.amazonaws.services.s3.model.CopyObjectResult
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amazonaws.services.s3.model.StorageClass
import core.terminal.engine.transport.api.base.TransportLogger as SessionLogger
import common.base.app.data.sftp.entries.FileSystemEntryUtils
import common.base.app.data.sftp.entries.FileSystemEntry as FileTransferModel
import common.base.app.data.sftp.sorting.SortType as ListOptions
import com.valmenex.termius.libtermius.sftp.IFileStreamController
import com.valmenex.termius.libtermius.sftp.IReadFileCallback
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionTransport
import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener
import com.valmenex.termius.libtermius.wrappers.sftp.SftpFileTransfer
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.CalculateSizeCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.S3ParseCallback
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback
import com.server.auditor.ssh.client.transfer.S3Operations
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor as TransferObserver

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements S3ParseCallback itself: listPath passes this object to fullRefreshList, so a finished
 * listing comes back into parseS3Finished on the same instance.
 */
class AwsS3FileSystemSessionTransport(
    private val s3Client: AmazonS3Client,
    private val bucket: Bucket
) : FileSystemSessionTransport(), S3ParseCallback {

    /**
     * A SupervisorJob keeps one failed operation from cancelling the others. disconnect cancels
     * it, and after that a launch on coroutineScope never runs its body.
     */
    private val parentJob = SupervisorJob()
    /**
     * Main dispatcher: code after each withContext(ioDispatcher) resumes on the main thread, so
     * every listener and callback here is invoked there.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)
    /**
     * A single thread, so S3 requests from all operations run one at a time in submission order.
     * disconnect closes it, since executor threads are not stopped otherwise.
     */
    private val ioDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    /**
     * Kept with exactly one leading slash by changePath; "/" is both the start value and the home
     * path.
     */
    private var currentPath = "/"

    /**
     * Replaced wholesale by buildCache on every successful listing. Lookups in fetchStorageClass,
     * changeStorageClass and listDirectory read only this tree, never S3.
     */
    private var cache = S3Tree()
    /**
     * listPath increments this before testing it, so its ">= 1" test holds on every call and each
     * listing fetches the bucket again; changePath sets it back to 0.
     */
    private var listRequestCount = 0
    private var currentListPrefix: String? = null

    /**
     * Month abbreviation, two-digit day and four-digit year, fixed to English and UTC so listing
     * text does not depend on the device's locale or time zone.
     */
    private val dateFormat = SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun cancelTransferring() {

    }

    override fun changeMode(path: String?, mode: Int, listener: OnLibTermiusSftpSessionActionListener?) {

    }

    /**
     * Normalises the path without contacting S3, so the folder is not checked to exist. Leading
     * slashes are collapsed to one. If ".." appears, the last two segments are dropped: "/a/b/.."
     * splits into ["", "a", "b", ".."], and the loop runs over indices 0 and 1. Index 0 is empty
     * and skipped, and index 1 equals size-3, so no trailing slash follows, giving "/a". Likewise
     * "/a/.." becomes "/".
     */
    override fun changePath(path: String, listener: OnLibTermiusSftpSessionActionListener) {
        var path = path
        while (path.startsWith("/")) {
            path = path.substring(1)
        }

        path = "/$path"
        if (path.contains("..")) {
            val list = path.split("/").toTypedArray()
            if (list.isNotEmpty()) {
                var newPath = "/"
                val length = list.size - 2
                for (i in 0 until length) {
                    if (TextUtils.isEmpty(list[i])) {
                        continue
                    }
                    newPath += list[i]
                    if (i == list.size - 3) {
                        continue
                    }
                    newPath += "/"
                }
                path = newPath
            }
        }
        currentPath = path
        listRequestCount = 0
        // Answered synchronously with the normalised path, which callers then use for listing.
        listener.onGetPathRequestFinished(currentPath)
    }

    override fun changeStorageClass(path: String, storageClass: StorageClass,
                                    callback: S3Operations.OnS3ResponseListener) {

        coroutineScope.launch {
            var path = path
            while (path.startsWith("/")) {
                path = path.substring(1)
            }
            // Only keys present in the cache are changed. For any other path the coroutine ends
            // without calling either callback method.
            cache.root.find(path) ?: return@launch

            try {
                withContext(ioDispatcher) {
                    // The cached summary is not updated here, so fetchStorageClass keeps reporting
                    // the previous class until the next listing rebuilds the cache.
                    s3Client.changeObjectStorageClass(bucket.name, path, storageClass)
                }
            } catch (e: Exception) {
                // A failed request reports failure to the callback.
                callback.onStorageClassFailed()
                return@launch
            }

            try {
                callback.onStorageClassChanged(storageClass)
            } catch (e: Exception) {
                // errors raised by the callback are ignored
            }
        }
    }

    override fun connect() {
        initialize()
    }

    private fun resetCache() {
        cache = S3Tree()
    }

    private fun initialize() {
        resetCache()
    }

    /**
     * Cancels pending coroutines first, then shuts the client and the executor. A blocking request
     * already running on the IO thread is not interrupted by the cancellation. The job stays
     * cancelled, so connect alone does not make the scope launch again.
     */
    override fun disconnect() {
        parentJob.cancel()
        s3Client.shutdown()
        ioDispatcher.close()
    }

    override fun dispose() {

    }

    /**
     * Answered purely from the cache, synchronously. Folders without a summary, paths not in the
     * last listing and summaries with no storage class all end in onStorageClassFailed.
     */
    override fun fetchStorageClass(path: String, callback: S3Operations.OnS3ResponseListener) {
        var path = path
        while (path.startsWith("/")) {
            path = path.substring(1)
        }

        val tree = cache.root.find(path)
        val summary = tree?.summary
        if (summary != null) {
            val storageClassStr = summary.storageClass
            if (storageClassStr != null) {
                callback.onStorageClassChanged(StorageClass.fromValue(storageClassStr))
                return
            }
        }
        callback.onStorageClassFailed()
    }

    override fun getCurrentPath(): String {
        return currentPath
    }

    override fun getFileReader(path: String?, callback: IReadFileCallback?): IFileStreamController? {
        return null
    }

    override fun getFileWriter(path: String?, mode: Int, callback: IWriteFileCallback?): IFileStreamController? {
        return null
    }

    override fun getGetSizeFileModels(
            isMultipleSelection: Boolean,
            localPath: String,
            lsModels: List<FileTransferModel>,
            listener: OnLibTermiusSftpSessionActionListener) {
        // Directories come back from scanFolders alongside their contents, so only files are
        // counted.
        var totalSize = 0L

        // listDirectory reads the cache synchronously, so this callback normally fires before
        // calculateSize returns. Example: a selected 10-byte file plus a folder holding files of 5
        // and 7 bytes gives 22.
        calculateSize(lsModels, object : CalculateSizeCallback {
            override fun onLsResult(files: List<FileTransferModel>) {
                for (file in files) {
                    if (!file.isDirectory) totalSize += file.size
                }

                listener.onRequestSizeExecuted(isMultipleSelection, localPath, totalSize)
            }
        })
    }

    override fun getLogger(): SessionLogger {
        // A new logger is created on every call; none is kept by this transport.
        return SessionLogger()
    }

    override fun getPutSizeFileModels(currentPath: String, files: List<FileTransferModel>) {
        // Upload sizes concern local files, so the shared helper handles them without any S3
        // access.
        FileSystemEntryUtils.calculatePutSize(currentPath, files)
    }

    override fun getS3Bucket(): Bucket {
        return bucket
    }

    override fun getS3Client(): AmazonS3Client {
        return s3Client
    }

    override fun isConnected(): Boolean {
        return true
    }

    override fun listPath(options: ListOptions, result: List<FileTransferModel>,
                          path: String, listener: OnLibTermiusSftpSessionActionListener) {
        listRequestCount++

        var path = path
        // Only one leading slash is removed here; parseS3Finished strips any that remain before
        // the cache lookup.
        if (path.startsWith("/")) {
            path = path.substring(1)
        }

        try {
            if (cache.isEmpty() || listRequestCount >= 1) {
                // Passing this as the callback routes the finished listing into parseS3Finished
                // below.
                fullRefreshList(this, options, result, path, listener)
            }

        } catch (e: AmazonS3Exception) {
            listener.onError(-1)
        }
    }

    override fun makeDirectory(path: String, listener: OnLibTermiusSftpSessionActionListener) {
        var path = path
        while (path.startsWith("/")) {
            path = path.substring(1)
        }

        // A folder is stored as an empty object whose key ends in "/": "/docs" becomes the key
        // "docs/".
        path = if (!path.endsWith("/")) path + "/" else path
        coroutineScope.launch {
            try {
                val result = withContext(ioDispatcher) {
                    s3Client.putObject(bucket.name, path, "")
                }
                if (result != null) {
                    // The listener convention is an empty message for success and error text
                    // otherwise.
                    listener.onMkDirRequestFinished("")
                } else {
                    listener.onMkDirRequestFinished("Error during directory creation")
                }
            } catch (e: Exception) {
                listener.onMkDirRequestFinished(e.message)
            }
        }
    }

    /**
     * Runs on the main thread after buildCache has replaced the cache. Entries for the requested
     * folder's direct children are appended to the caller's list, which is then sorted and handed
     * to onLsRequestFinished. Nothing is added if the folder key is absent, and the listener still
     * gets the (possibly empty) list.
     */
    override fun parseS3Finished(options: ListOptions,
                                 result: MutableList<FileTransferModel>,
                                 path: String,
                                 listener: OnLibTermiusSftpSessionActionListener) {
        var path = path

        while (path.startsWith("/")) {
            path = path.substring(1)
        }

        // Folder keys in the cache end in "/", while the root is looked up with the empty string,
        // so "docs" becomes "docs/" and "" stays "".
        if (!TextUtils.isEmpty(path)) {
            path += "/"
        }

        val currentFolder = cache.root.find(path)
        if (currentFolder != null) {
            for (tree in currentFolder.children) {
                val permissions = StringBuilder()
                val summary = tree.summary
                // The text uses the same layout as describeEntry. A file with storage class
                // "STANDARD" and total size 42 gives "standard 1  -  -   42", followed by two
                // spaces and the date.
                if (summary != null && !tree.isDirectory) {
                    permissions.append(summary.storageClass.replace(" ", "_").toLowerCase(Locale.ENGLISH))
                } else {
                    permissions.append('-')
                }
                permissions.append(' ')

                val itemsCount = tree.children.size
                // A plain file has no children and is shown as 1, while an empty folder shows 0.
                permissions.append(if (itemsCount != 0 || tree.isDirectory) itemsCount else 1)
                permissions.append(' ')
                permissions.append(' ')

                permissions.append('-')
                permissions.append(' ')
                permissions.append(' ')

                permissions.append('-')
                permissions.append(' ')
                permissions.append(' ')
                permissions.append(' ')

                // Populate size.
                permissions.append(tree.totalSize)
                if (summary != null) {
                    permissions.append(' ')
                    permissions.append(' ')
                    permissions.append(dateFormat.format(summary.lastModified))

                } else if (tree.lastModified != null) {
                    permissions.append(' ')
                    permissions.append(' ')
                    permissions.append(dateFormat.format(tree.lastModified))

                } else {
                    permissions.append(' ')
                    permissions.append(' ')
                    permissions.append("? ? ?")
                }

                val file = FileTransferModel(tree.name, permissions.toString(),
                        if (summary != null) summary.size else 0, tree.isDirectory, 0)
                result.add(file)
            }
        }

        // Sorting uses currentPath rather than the path argument that was listed.
        FileSystemEntryUtils.sortEntries(result, currentPath, options)

        listener.onLsRequestFinished(result, "")
    }

    override fun prepareListFilesForUpload(currentDirectory: String?, listFiles: List<FileTransferModel>?): MutableList<FileTransferModel> {
        return FileSystemEntryUtils.prepareListForUpload(currentDirectory, listFiles)
    }

    /**
     * Flattens the selection together with all of its cached descendants into one list before
     * handing it on. Entries of each level come before those of the next, so every folder appears
     * before its contents.
     */
    override fun prepareListForDeleteAndGet(transfer: Boolean, move: Boolean,
                                            destinationFolder: String?,
                                            selected: List<FileTransferModel>,
                                            listener: OnLibTermiusSftpSessionActionListener) {
        val result = mutableListOf<FileTransferModel>()
        scanFolders(result, selected, object : ScanFolderCallback {
            override fun scanFinished() {
                listener.onFilesListPrepared(transfer, move, destinationFolder, result)
            }
        })
    }

    override fun remove(path: String, isDirectory: Boolean, listener: OnLibTermiusSftpSessionActionListener) {
        coroutineScope.launch {
            var path = path
            while (path.startsWith("/")) {
                path = path.substring(1)
            }

            if (isDirectory) {
                // Only the single folder-marker key "dir/" is deleted. Objects stored under that
                // prefix are separate keys and stay in the bucket.
                path = if (!path.endsWith("/")) path + "/" else path
                try {
                    withContext(ioDispatcher) {
                        s3Client.deleteObject(bucket.name, path)
                    }
                    listener.onRmDirRequestFinished("", "", { })
                } catch (e: RuntimeException) {
                    listener.onRmDirRequestFinished(e.localizedMessage, "", { })
                }

            } else {
                try {
                    withContext(ioDispatcher) {
                        s3Client.deleteObject(bucket.name, path)
                    }
                    listener.onRmRequestFinished("", "")
                } catch (e: RuntimeException) {
                    listener.onRmRequestFinished(e.localizedMessage, "")
                }
            }
        }
    }

    /**
     * S3 has no rename, so this is done as a copy to the new key followed by a delete of the old
     * one, two separate requests. If the copy fails, copyObjectResult stays null and the delete is
     * skipped. If the delete fails after a successful copy, both keys exist.
     */
    override fun rename(oldName: String, newName: String, listener: OnLibTermiusSftpSessionActionListener) {
        coroutineScope.launch {
            var oldName = oldName
            while (oldName.startsWith("/")) {
                oldName = oldName.substring(1)
            }

            var newName = newName
            while (newName.startsWith("/")) {
                newName = newName.substring(1)
            }

            var copyObjectResult: CopyObjectResult? = null
            try {
                copyObjectResult = withContext(ioDispatcher) {
                    s3Client.copyObject(bucket.name, oldName, bucket.name, newName)
                }
            } catch (e: AmazonS3Exception) {
                // A "NoSuchKey" error code from the copy means the source key is not an existing
                // object, and it gets its own message.
                if (TextUtils.equals("NoSuchKey", e.errorCode)) {
                    listener.onRenameRequestFinished("Sorry, this operation does't support")
                } else {
                    listener.onRenameRequestFinished("Error during rename")
                }
            } catch (e: Exception) {
                listener.onRenameRequestFinished(e.message)
            }

            if (copyObjectResult != null) {
                try {
                    withContext(ioDispatcher) {
                        s3Client.deleteObject(bucket.name, oldName)
                    }
                    listener.onRenameRequestFinished("")

                } catch (e: Exception) {
                    listener.onRenameRequestFinished(e.message)
                }
            }
        }
    }

    override fun requestHomePath(listener: OnLibTermiusSftpSessionActionListener) {
        // The bucket root is always reported as home; no request is made.
        listener.onGetHomePathRequestFinished("/")
    }

    /**
     * Creates a folder marker in this bucket for a directory being transferred into it.
     * directoryPath and listener must be non-null, or the !! operators throw.
     */
    override fun transferDirectory(resultTransferType: Int,
                                   isError: Boolean,
                                   directoryPath: String?,
                                   listener: OnLibTermiusSftpSessionActionListener?) {

        var directoryPath = directoryPath
        // The slash is appended before the leading slashes are stripped, so "/a/b" becomes the key
        // "a/b/".
        directoryPath = if (!directoryPath!!.endsWith("/")) directoryPath + "/" else directoryPath
        while (directoryPath!!.startsWith("/")) {
            directoryPath = directoryPath!!.substring(1)
        }

        val key = directoryPath!!
        coroutineScope.launch {

            try {
                withContext(ioDispatcher) {
                    s3Client.putObject(bucket.name, key, "")
                }

                listener!!.onFileTransferred(resultTransferType, isError)

            } catch (e: RuntimeException) {
                // A failed request is reported as onError(0), while listing failures elsewhere use
                // -1.
                listener!!.onError(0)
            }
        }
    }

    override fun transferFile(transferType: Int,
                              path: String,
                              name: String,
                              size: String,
                              isError: Boolean,
                              isDirectory: Boolean,
                              sftpManager: SftpManager?,
                              destSftpManager: SftpManager?,
                              change: TransferObserver?,
                              listener: OnLibTermiusSftpSessionActionListener?) {

        // The incoming type is replaced by a code derived only from which managers exist and
        // whether they are S3; see correctTransferringDirection.
        val resultTransferType = correctTransferringDirection(sftpManager, destSftpManager, transferType)
        if (isDirectory) {
            when (resultTransferType) {
                // the destination side has a session
                0, 1, 5, 6, 7, 8 -> {
                    if (destSftpManager != null) {
                        val destDirPath = String.format("%s/%s",
                                destSftpManager.fileSystemSession.currentPath, name)
                        // The destination folder path is the destination session's current path
                        // plus the entry name, and that session creates it. With no destination
                        // manager nothing happens and the listener is never called.
                        destSftpManager.fileSystemSession.transferDirectory(resultTransferType, isError, destDirPath, listener)
                    }
                }

                // the destination is the local file system
                2, 3, 4 -> {
                    // The value passed as size is used here as the path of the local folder. mkdir
                    // creates only the last level, and its result is not checked.
                    val file = File(size)
                    file.mkdir()
                    listener!!.onFileTransferred(resultTransferType, isError)
                }
            }
        } else {
            // Files, unlike folders, are handed to SftpFileTransfer together with this client and
            // bucket, and it performs the actual copy.
            SftpFileTransfer(resultTransferType, path, name, size, isError,
                    sftpManager, destSftpManager, change, listener, s3Client, bucket)
                    .startTransfer()
        }
    }

    private fun buildCache(summaries: List<S3ObjectSummary>,
                           callback: S3ParseCallback,
                           options: ListOptions,
                           result: List<FileTransferModel>,
                           path: String,
                           listener: OnLibTermiusSftpSessionActionListener) {
        // The tree is rebuilt from scratch, so keys deleted in S3 since the last listing disappear
        // from the cache.
        cache = S3Tree()

        for (summary in summaries) {
            // Only the key that is exactly "/" is skipped; every other key is added with its
            // summary.
            if (TextUtils.equals("/", summary.key)) {
                continue
            }
            cache.add(summary.key, summary)
        }

        // Called synchronously on the main thread once the tree is complete.
        callback.parseS3Finished(options, result, path, listener)
    }

    private fun fullRefreshList(callback: S3ParseCallback,
                                options: ListOptions,
                                result: List<FileTransferModel>,
                                path: String,
                                listener: OnLibTermiusSftpSessionActionListener) {

        // Both branches run the same full-bucket listing, and currentListPrefix does not alter the
        // request.
        if (currentListPrefix == null) {
            coroutineScope.launch {
                try {
                    var response = withContext(ioDispatcher) {
                        // listObjects returns one page of keys at most, and isTruncated marks that
                        // more remain. The loop keeps following with listNextBatchOfObjects until
                        // all of them are collected, so the cost grows with the size of the whole
                        // bucket, not the folder being shown.
                        s3Client.listObjects(bucket.name)
                    }
                    // The first page's summaries are copied into a list owned here, and later
                    // pages are appended to it.
                    val summaries = ArrayList(response.objectSummaries)
                    while (response.isTruncated) {
                        response = withContext(ioDispatcher) {
                            s3Client.listNextBatchOfObjects(response)
                        }
                        summaries.addAll(response.objectSummaries)
                    }
                    // If any page fails, buildCache is never reached and the previous cache stays
                    // in place.
                    buildCache(summaries, callback, options, result, path, listener)
                } catch (ign: Exception) {
                    // listing failures are reported to the listener
                    listener.onError(-1)
                }
            }
        } else {
            coroutineScope.launch {
                try {
                    var response = withContext(ioDispatcher) {
                        s3Client.listObjects(bucket.name)
                    }
                    val summaries = ArrayList(response.objectSummaries)
                    while (response.isTruncated) {
                        response = withContext(ioDispatcher) {
                            s3Client.listNextBatchOfObjects(response)
                        }
                        summaries.addAll(response.objectSummaries)
                    }
                    buildCache(summaries, callback, options, result, path, listener)
                } catch (ign: Exception) {
                    // listing failures are reported to the listener
                    listener.onError(-1)
                }
            }
        }
    }

    /**
     * Builds the ls-style description used for entries found while scanning folders: storage class
     * or "-", child count, two "-" placeholders, total size, then a date or "? ? ?".
     */
    private fun describeEntry(tree: S3TreeNode): String {
        val builder = StringBuilder()
        val summary = tree.summary
        if (summary != null && !tree.isDirectory) {
            // Storage class text is lowercased with spaces turned into underscores, e.g. "REDUCED
            // REDUNDANCY" becomes "reduced_redundancy".
            builder.append(summary.storageClass.replace(" ", "_").toLowerCase(Locale.ENGLISH))

        } else {
            builder.append('-')
        }
        builder.append(' ')

        val itemsCount = tree.children.size
        builder.append(if (itemsCount != 0 || tree.isDirectory) itemsCount else 1)
        builder.append(' ')
        builder.append(' ')

        builder.append('-')
        builder.append(' ')
        builder.append(' ')

        builder.append('-')
        builder.append(' ')
        builder.append(' ')
        builder.append(' ')

        // Populate size.
        builder.append(tree.totalSize)
        if (summary != null) {
            builder.append(' ')
            builder.append(' ')
            // The summary's own date takes precedence, and the tree's lastModified is used only
            // for nodes without a summary.
            builder.append(dateFormat.format(summary.lastModified))

        } else if (tree.lastModified != null) {
            builder.append(' ')
            builder.append(' ')
            builder.append(dateFormat.format(tree.lastModified))

        } else {
            builder.append(' ')
            builder.append(' ')
            builder.append("? ? ?")
        }
        return builder.toString()
    }

    /**
     * Looks up one folder's children in the cache relative to currentPath and always reports
     * success, with an empty list when the folder is not cached. No S3 request is made, so the
     * callback runs before this returns.
     */
    private fun listDirectory(lsFile: FileTransferModel, callback: LsCallback) {
        val result = mutableListOf<FileTransferModel>()

        val root = cache.root
        // cache keys carry no leading slash
        var path = currentPath
        if (path.startsWith("/")) {
            path = path.substring(1)
        }
        // With currentPath "/docs" and entry "img", the key looked up is "docs/img/", and at the
        // root it is "img/". Child names are prefixed with the entry name ("img/x.png"), so a
        // later lookup for a nested entry "img/sub" becomes "docs/img/sub/".
        val currentFolder = root.find((if (path.isEmpty() || path.endsWith("/")) path else path + "/") + lsFile.name + File.separator)
        if (currentFolder != null) {
            for (currentFile in currentFolder.children) {
                result.add(FileTransferModel(lsFile.name + "/" + currentFile.name,
                        describeEntry(currentFile), currentFile.totalSize, currentFile.isDirectory, 0))
            }
        }
        callback.lsFinishedSuccess(result)
    }

    /**
     * Collects the selection plus every cached descendant and passes the flat list to the
     * callback.
     */
    private fun calculateSize(lsFiles: List<FileTransferModel>, callback: CalculateSizeCallback) {
        val result = mutableListOf<FileTransferModel>()

        scanFolders(result, lsFiles, object : ScanFolderCallback {
            override fun scanFinished() {
                callback.onLsResult(result)
            }
        })
    }

    /**
     * Adds every source entry to targetList, lists each directory's cached children into files,
     * and once all directories of this level have answered, recurses on those children. It stops
     * at a level with no directories. Example: selection [a, f], where folder a holds x and folder
     * b, and b holds y, yields a, f, a/x, a/b, a/b/y.
     */
    private fun scanFolders(targetList: MutableList<FileTransferModel>, sourceList: List<FileTransferModel>,
                            callback: ScanFolderCallback) {
        val directories = mutableListOf<FileTransferModel>()
        val files = mutableListOf<FileTransferModel>()

        for (listModel in sourceList) {
            if (listModel.isDirectory) {
                targetList.add(listModel)
                directories.add(listModel)

            } else {
                targetList.add(listModel)
            }
        }

        // The count is fixed per level, so the recursion starts exactly once, after the last
        // directory of this level answers by success or error.
        val directoriesCount = directories.size
        if (directoriesCount == 0) {
            callback.scanFinished()

        } else {
            val calculateDirSizeCallback = object : LsCallback {
                private var scanFinishedCount = 0

                override fun lsFinishedSuccess(lsResult: List<FileTransferModel>) {
                    // files is shared by all directories of this level, so the next call receives
                    // the children of all of them together.
                    files.addAll(lsResult)

                    scanFinishedCount++
                    if (scanFinishedCount == directoriesCount) {
                        scanFolders(targetList, files, callback)
                    }
                }

                override fun lsFinishedError() {
                    scanFinishedCount++

                    if (scanFinishedCount == directoriesCount) {
                        scanFolders(targetList, files, callback)
                    }
                }
            }

            for (directory in directories) {
                listDirectory(directory, calculateDirSizeCallback)
            }
        }
    }

    /**
     * Maps which sides have a manager, and whether each is an S3 manager, to a transfer code.
     * Every combination assigns a code, so the incoming transferType is never returned unchanged.
     * Left absent with right S3 gives 7, and both present with only the right S3 gives 8. Codes
     * for a present right side (0, 1, 5, 6, 7, 8) match the destination-session group in
     * transferFile, and 2, 3 and 4 the local group.
     */
    private fun correctTransferringDirection(leftSftpManager: SftpManager?,
                                             rightSftpManager: SftpManager?,
                                             transferType: Int): Int {
        var resultTransferType = transferType

        if (leftSftpManager == null && rightSftpManager == null) {
            resultTransferType = 3

        } else if (leftSftpManager == null && rightSftpManager != null) {
            resultTransferType = if (rightSftpManager.isS3Manager) {
                7
            } else {
                0
            }

        } else if (leftSftpManager != null && rightSftpManager == null) {
            resultTransferType = if (leftSftpManager.isS3Manager) {
                4
            } else {
                2
            }

        } else if (leftSftpManager != null && rightSftpManager != null) {
            if (leftSftpManager.isS3Manager && rightSftpManager.isS3Manager) {
                resultTransferType = 6

            } else if (leftSftpManager.isS3Manager && !rightSftpManager.isS3Manager) {
                resultTransferType = 5

            } else if (!leftSftpManager.isS3Manager && rightSftpManager.isS3Manager) {
                resultTransferType = 8

            } else if (!leftSftpManager.isS3Manager && !rightSftpManager.isS3Manager) {
                resultTransferType = 1
            }
        }

        return resultTransferType
    }

    companion object
}
