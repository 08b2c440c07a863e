/*
 * Downloads an S3 object to a temporary file in the app cache, then splits that file into
 * FileParts of up to 64 KiB and adds them all at once to the shared SftpFileTransfer. The
 * constructor only prepares the temp file; start begins the download through TransferUtility.
 * Parts are produced only when the transfer reaches COMPLETED. Download progress is passed to the
 * transfer at half weight, and only when the transfer's direction is 4 or 5. suspend and dispose
 * do nothing, and close only notifies the read callback.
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
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.server.auditor.ssh.client.app.TermiusApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class S3FileReader implements IFileStreamController {

    /**
     * Evaluated once when the class loads, so the application context must already be available at
     * that point.
     */
    private static final String SA_TEMP_FOLDER_NAME = TermiusApplication.getAppContext().getCacheDir().getAbsolutePath()
            + "/Server_Auditor_Temp";

    private AmazonS3Client mAmazonS3Client;
    private Bucket mBucket;
    private IReadFileCallback mReadCallback;
    private SftpFileTransfer mSftpFileTransfer;
    private File mTempFile;
    private String mSourcePath;

    /**
     * Holds every part of the file; the transfer receives them only after the last one has been
     * read.
     */
    private List<FilePart> mBufferOfParts = new ArrayList<>();

    public S3FileReader(AmazonS3Client amazonS3Client,
                        Bucket bucket,
                        String sourcePath,
                        String filename,
                        SftpFileTransfer sftpFileTransfer,
                        IReadFileCallback readCallback) {
        mReadCallback = readCallback;
        mSftpFileTransfer = sftpFileTransfer;
        mBucket = bucket;
        mAmazonS3Client = amazonS3Client;
        mSourcePath = sourcePath;

        // The temp file in the app cache gets a unique name ending in the last path segment, so
        // "dir/a.txt" downloads to Server_Auditor_Temp/sa_<number>_a.txt.
        String fileNameFromSourcePath = getFileNameFromSourcePath(sourcePath);

        mTempFile = new File(SA_TEMP_FOLDER_NAME + File.separator + fileNameFromSourcePath);
        // Creates the cache folder if it is missing; this path is used only to find the parent
        // folder for the temp file.
        mTempFile.getParentFile().mkdirs();
        try {
            mTempFile = File.createTempFile("sa_", "_" + fileNameFromSourcePath, mTempFile.getParentFile());
        } catch (IOException e) {
            // If creating the temp file fails, mTempFile keeps the plain path built above.
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void close() {
        mReadCallback.onClose();
    }

    @Override
    public void start() {
        startFileReading();
    }

    @Override
    public void suspend() {
    }

    private void convertFileToParts(FileInputStream fis) {
        // Each call reads one part and recurses until available reports 0.
        byte[] buffer = new byte[65536];
        try {
            int read = fis.read(buffer);
            boolean isLastPart = (fis.available() == 0);
            // an empty file makes read return -1
            FilePart filePart = new FilePart(Arrays.copyOf(buffer, Math.max(read, 0)), isLastPart);
            mBufferOfParts.add(filePart);
            if (!isLastPart) {
                convertFileToParts(fis);
            } else {
                // All parts are added in a single call after the last one, so nothing is queued
                // until the whole file has been split.
                mSftpFileTransfer.addAllParts(mBufferOfParts);
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFileNameFromSourcePath(String sourcePath) {
        // Example: "/a/b/c.txt" gives "c.txt". For "a/b/" the result is "b", because split drops
        // trailing empty strings.
        String[] s = sourcePath.split("/");
        return s[s.length - 1];
    }

    private void startFileReading() {
        // the S3 object key has no leading slashes
        String key = mSourcePath;
        while (key.startsWith("/")) {
            // Example: "//dir/a.txt" becomes "dir/a.txt".
            key = key.substring(1);
        }
        TransferObserver observer = TransferUtility.builder()
                .s3Client(mAmazonS3Client)
                .context(TermiusApplication.getAppContext())
                .build()
                .download(mBucket.getName(), key, mTempFile);

        // Parts are produced only on COMPLETED; other states are ignored and errors go to the
        // read callback.
        observer.setTransferListener(new TransferListener() {
            // Byte count from the previous progress event, so each event reports only the newly
            // received amount.
            long lastBytes = 0L;

            @Override
            public void onStateChanged(int id, TransferState state) {
                switch (state) {
                    case COMPLETED:
                        try {
                            FileInputStream fis = new FileInputStream(mTempFile);
                            convertFileToParts(fis);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Example: going from 10000 to 30000 bytes reports (30000 - 10000) * 0.5 = 10000.
                long newAmount = (long) ((bytesCurrent - lastBytes) * 0.5);
                lastBytes = bytesCurrent;
                // Directions other than 4 and 5 ignore download progress.
                if (mSftpFileTransfer.getDirection() == 4) {
                    mSftpFileTransfer.setTransferProgress(newAmount);
                } else if (mSftpFileTransfer.getDirection() == 5) {
                    mSftpFileTransfer.setTransferProgress(newAmount);
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // The exception itself is not passed on; the callback receives only code 2.
                mReadCallback.onError(2);
            }
        });
    }
}
