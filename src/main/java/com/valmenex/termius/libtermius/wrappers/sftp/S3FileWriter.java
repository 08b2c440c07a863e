/*
 * Collects file parts from a SftpFileTransfer's shared queue into a temporary file under the app
 * cache and, once the transfer reports end of file, uploads that file to an S3 bucket through
 * TransferUtility. The transfer calls start whenever a part is queued while no drain is running.
 * writePartsToFile then empties the queue. If the queue runs dry before end of file, it clears the
 * transfer's writing flag so the next queued part starts it again. Upload progress goes back to
 * the transfer as byte deltas, and completion or failure goes to the write callback.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffers parts from the shared queue into a temp file in the app cache, then uploads the
 * whole file to the bucket in one go. Nothing is sent until the reader has signalled end of file.
 */
public class S3FileWriter implements IFileStreamController {

    /**
     * Resolved once, when the class is first loaded, from the application context's cache
     * directory, so that context must already exist before any S3FileWriter is used.
     */
    private static final String SA_TEMP_FOLDER_NAME = TermiusApplication.getAppContext().getCacheDir().getAbsolutePath()
            + "/Server_Auditor_Temp";

    private Bucket mBucket;
    private IWriteFileCallback mWriteCallback;
    private SftpFileTransfer mSftpFileTransfer;
    /**
     * Opened on the first part only; for a source with no parts it stays null, and the empty temp
     * file made in the constructor is uploaded as is.
     */
    private FileOutputStream mFileOutputStream;
    private String mSrcPath;
    private String mDestinationPath;
    private File mTempFile;
    private AmazonS3Client mAmazonS3Client;
    private TransferUtility mTransferUtility;
    private TransferObserver mTransferObserver;
    private boolean mIsSuspended = false;

    public S3FileWriter(AmazonS3Client amazonS3Client, Bucket bucket, String srcPath, String destinationPath, SftpFileTransfer sftpFileTransfer, IWriteFileCallback writeCallback) {
        mWriteCallback = writeCallback;
        mSftpFileTransfer = sftpFileTransfer;
        mBucket = bucket;
        mDestinationPath = destinationPath;
        mAmazonS3Client = amazonS3Client;
        mSrcPath = srcPath;
        final String fileName = getFileNameFromSourcePath(srcPath);
        // The temp file gets a unique name ending in the last segment of the source path, so
        // writers for the same file name use separate temp files.
        mTempFile = new File(SA_TEMP_FOLDER_NAME + File.separator + fileName);

        try {
            // createTempFile needs the folder to exist; mkdirs just returns false when it already
            // does.
            mTempFile.getParentFile().mkdirs();
            mTempFile = File.createTempFile("sa_", "_" + fileName, mTempFile.getParentFile());
        } catch (IOException e) {
            // This runs inside the constructor, before SftpFileTransfer has stored the writer, so
            // the S3 write callback's null check drops it; mTempFile then keeps the plain,
            // uncreated path.
            writeCallback.onError(2);
        }
    }

    /**
     * String.split drops trailing empty strings, so "dir/a.txt" gives "a.txt", "dir/sub/" gives
     * "sub", and a path without a slash is returned whole.
     */
    private String getFileNameFromSourcePath(String srcPath) {
        String[] parts = srcPath.split("/");
        return parts[parts.length-1];
    }

    /**
     * Builds the object key from the destination folder plus the relative source path, rewriting
     * mDestinationPath in place, so the key is built once per writer. Example: destination
     * "/backup" becomes "backup/", and with source "dir/a.txt" the key is "backup/dir/a.txt"; a
     * destination of "/" leaves just "dir/a.txt".
     */
    private void startTransferToS3() {
        if (!mDestinationPath.endsWith("/")) {
            mDestinationPath = mDestinationPath + "/";
        }

        while (mDestinationPath.startsWith("/")) {
            mDestinationPath = mDestinationPath.substring(1);
        }

        mDestinationPath += mSrcPath;

        mTransferUtility = TransferUtility.builder()
                .s3Client(mAmazonS3Client)
                .context(TermiusApplication.getAppContext())
                .build();

        mTransferObserver = mTransferUtility.upload(
                mBucket.getName(),
                mDestinationPath,
                mTempFile
        );

        mTransferObserver.setTransferListener(new TransferListener() {

            // Last cumulative count seen, so each event adds only the new bytes: reports of 4096
            // then 10000 add 4096 and then 5904.
            long lastBytes = 0L;

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED is acted on here; the temp file is removed after the callback has
                // been told of success.
                switch (state) {
                    case COMPLETED:
                        mWriteCallback.onSuccess();
                        mTempFile.delete();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                long byteStep = bytesCurrent - lastBytes;
                lastBytes = bytesCurrent;
                mSftpFileTransfer.setTransferProgress(byteStep);
            }

            @Override
            public void onError(int id, Exception ex) {
                mWriteCallback.onError(2);
            }
        });
    }

    /**
     * Drains the queue one part per recursive call, appending each part's bytes to the temp file.
     * There are three outcomes. If the queue is empty at end of file, the stream is closed and the
     * upload starts. If it is empty before end of file, the writer marks itself idle and returns.
     * If a write fails, the stream is closed and error 2 is reported.
     */
    private void writePartsToFile() {
        // Each getPartsQueue call can also set the end-of-file flag, when the next part in line is
        // marked as the last.
        if (mSftpFileTransfer.getPartsQueue().size() == 0) {
            if (mSftpFileTransfer.isEndOfFile()) {
                try {
                    if (mFileOutputStream != null)
                        mFileOutputStream.close();
                    startTransferToS3();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Clearing the writing flag lets the transfer's next onFilePart start this writer
                // again, which resumes the drain.
                mSftpFileTransfer.setWaitingOfReader(true);
                mSftpFileTransfer.setWriting(false);
            }
        } else {
            FilePart filePart = mSftpFileTransfer.getPartsQueue().poll();
            if (filePart != null) {
                try {
                    byte[] bytes = filePart.getData();
                    if (mFileOutputStream == null)
                        mFileOutputStream = new FileOutputStream(mTempFile, false);
                    mFileOutputStream.write(bytes);
                    writePartsToFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mFileOutputStream != null) {
                        try {
                            mFileOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    mWriteCallback.onError(2);
                }
            } else if (mSftpFileTransfer.isEndOfFile()) {
                try {
                    if (mFileOutputStream != null)
                        mFileOutputStream.close();
                    startTransferToS3();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                mSftpFileTransfer.setWaitingOfReader(true);
                mSftpFileTransfer.setWriting(false);
            }
        }
    }

    @Override
    public void close() {
        mWriteCallback.onClose();
    }

    @Override
    public void dispose() {

    }

    @Override
    public void start() {
        mIsSuspended = false;
        writePartsToFile();
    }

    @Override
    public void suspend() {
        mIsSuspended = true;
    }
}
