/*
 * Runs one file copy between a source and a destination picked by a direction code. It pairs a
 * reader with a writer and joins them through a shared queue of FileParts. Read callbacks queue
 * each part and start the writer when it is idle. Remote writers pull parts through onNextPart and
 * resume a suspended reader as room frees up. A full queue suspends the reader and shrinks the
 * limit. stopTransfer closes both ends on its first call. Each finished file reaches the session
 * listener through onFileTransferred, and local-to-local copies bypass the queue through
 * commons-io.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.FileUtils;

public class SftpFileTransfer {

    /**
     * currentCapacity starts at 64 and drops by one each time the queue fills while it is above
     * 10; onFilePartDone raises it by one only when it is at or below 10, so under steady pressure
     * it settles between 10 and 11.
     */
    private final int MAX_QUEUE_CAPACITY = 64;
    private final int MIN_QUEUE_CAPACITY = 10;
    /**
     * Octal 0644: read and write for the owner, read only for group and others, passed to every
     * remote file writer built here.
     */
    private final int FILE_PERMISSIONS = 0644;
    private int currentCapacity = MAX_QUEUE_CAPACITY;

    private Queue<FilePart> mParts = new LinkedList<>();

    /**
     * Host names, or bucket names for S3 managers, left empty when a manager is null;
     * startTransfer uses them to spot a remote copy onto itself.
     */
    private String mSourceHost = "", mDestinationHost = "";

    /**
     * mIsWriting guards every writer start from the read callbacks, so a part starts the writer
     * only when no drain runs; mReaderIsPaused marks a back-pressure suspend that onFilePartDone
     * may undo; mFileWasDownloaded marks the whole remote source as read.
     */
    private boolean
            mFileWasDownloaded = false,
            mReaderIsPaused = false,
            mIsLastFile,
            mWaitingOfReader = false,
            mIsWriting = false,
            mEndOfFile = false,
            mWritingIsFinished = false;

    private OnLibTermiusSftpSessionActionListener mSftpSessionActionListener;

    /**
     * mCloseCounter counts stopTransfer calls; the error callbacks that require it to be zero
     * ignore errors after a stop. mDirection holds the code 0 to 8 handled by the constructor's
     * switch.
     */
    private int mCloseCounter = 0, mDirection = 0;

    /**
     * Set by the remote read callback's onClose so stopTransfer does not close that reader a
     * second time.
     */
    private boolean mIsReaderAlreadyClose = false;

    /**
     * mFullSourcePath joins the source folder and the path inside it with a slash, so "/home/u"
     * and "docs/a.txt" give "/home/u/docs/a.txt".
     */
    private String
            mFullSourcePath,
            mAbsSourcePath,
            mSourcePath,
            mDestinationPath;

    private IFileStreamController mFileReader, mFileWriter;
    private IReadFileCallback
            mReadCallback;

    private IWriteFileCallback mWriteCallback;
    private SftpProgressMonitor mSftpProgressMonitor;

    /**
     * Callbacks are made before the reader and writer that receive them, so a callback fired
     * during construction sees mFileWriter still null. getFileSystemSession is called without a
     * check, so each direction needs a non-null manager for every remote side it uses. Direction 3
     * with equal paths and any unknown code leave reader and writer null.
     */
    public SftpFileTransfer(int direction, String reader, String fileSourcePath, String fileDestinationPath,
                            boolean isLastFile, SftpManager readerSftpManager, SftpManager writerSftpManager,
                            SftpProgressMonitor sftpProgressMonitor, OnLibTermiusSftpSessionActionListener sftpSessionActionListener,
                            AmazonS3Client amazonS3Client, Bucket bucket) {

        mSftpProgressMonitor = sftpProgressMonitor;
        mSftpSessionActionListener = sftpSessionActionListener;
        mDirection = direction;
        mAbsSourcePath = reader;
        mSourcePath = fileSourcePath;
        mDestinationPath = fileDestinationPath;
        mIsLastFile = isLastFile;

        if (readerSftpManager != null && !readerSftpManager.isS3Manager()) {
            mSourceHost = readerSftpManager.getSshConnection().getHost();
        } else if (readerSftpManager != null) {
            mSourceHost = readerSftpManager.getBucketName();
        }

        if (writerSftpManager != null && !writerSftpManager.isS3Manager()) {
            mDestinationHost = writerSftpManager.getSshConnection().getHost();
        } else if (writerSftpManager != null) {
            mDestinationHost = writerSftpManager.getBucketName();
        }

        mFullSourcePath = mAbsSourcePath + "/" + mSourcePath;

        switch (direction) {
            case 0: // local -> remote
                mReadCallback = getLocalReadFileCallback();
                mWriteCallback = getWriteCallback();
                mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                mFileWriter = writerSftpManager.getFileSystemSession().getFileWriter(mDestinationPath, FILE_PERMISSIONS, mWriteCallback);
                break;
            case 1: // remote -> remote
                mWriteCallback = getWriteCallback();
                mReadCallback = getReadCallback();
                mFileReader = readerSftpManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);
                mFileWriter = writerSftpManager.getFileSystemSession().getFileWriter(mDestinationPath, FILE_PERMISSIONS, mWriteCallback);
                break;
            case 2: // remote -> local
                mWriteCallback = getLocalWriteFileCallback();
                mReadCallback = getReadCallback();
                mFileReader = readerSftpManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);
                mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
                break;
            case 3: // local -> local
                // Copying a file onto itself builds no reader or writer; startTransfer then
                // reports it as done without copying.
                if (!mFullSourcePath.equals(mDestinationPath)) {
                    mWriteCallback = getLocalWriteFileCallback();
                    mReadCallback = getLocalReadFileCallback();
                    mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                    mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
                }
                break;
            case 4: // S3 -> local
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getLocalWriteFileCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                mFileWriter = new LocalFileWriter(mDestinationPath, this, mWriteCallback);
                break;
            case 5: // S3 -> remote
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getWriteCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                mFileWriter = writerSftpManager.getFileSystemSession().getFileWriter(mDestinationPath, FILE_PERMISSIONS, mWriteCallback);
                break;
            case 6: // S3 -> S3
                mReadCallback = getS3ReadFileCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = new S3FileReader(amazonS3Client, bucket, mFullSourcePath, mDestinationPath, this, mReadCallback);
                // The S3 writer gets the relative source path, which it appends to the destination
                // folder to form the object key.
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
                break;
            case 7: // local -> S3
                mReadCallback = getLocalReadFileCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = new LocalFileReader(mFullSourcePath, this, mReadCallback);
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
                break;
            case 8: // remote -> S3
                mReadCallback = getReadCallback();
                mWriteCallback = getS3WriteFileCallback();
                mFileReader = readerSftpManager.getFileSystemSession().getFileReader(mFullSourcePath, mReadCallback);
                mFileWriter = new S3FileWriter(amazonS3Client, bucket, mSourcePath, mDestinationPath, this, mWriteCallback);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new callback only while mReadCallback is unset; in the constructor it always is,
     * so each transfer gets its own.
     */
    private IReadFileCallback getS3ReadFileCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {
                @Override
                public void onError(int error) {
                    // A remote writer (direction 5) reports the end itself when it is closed.
                    if (mFileWriter != null && mCloseCounter == 0) {
                        stopTransfer();
                        if (mDirection != 5) {
                            mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                        }
                    }
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFilePart(FilePart part) {
                    mEndOfFile = part.isLastPart();
                    savePartToQueue(part);
                    // mEndOfFile comes from the newest part, so end of file is known once the last
                    // part is queued; an already running drain picks the new part up from the
                    // queue.
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }

                @Override
                public void onClose() {
                    mFileReader.dispose();
                }
            };
        } else {
            return mReadCallback;
        }
    }

    private IWriteFileCallback getS3WriteFileCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {
                @Override
                public void onError(int error) {
                    // A failed write ends the transfer and reports it once; an error while the
                    // writer is still being built is left to the transfer's start.
                    if (mFileWriter != null && mCloseCounter == 0) {
                        stopTransfer();
                        mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                    }
                }

                // Normal end for S3 and local writers: the file is reported to the listener here,
                // while their onClose only disposes the writer.
                @Override
                public void onSuccess() {
                    mWritingIsFinished = true;
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                }

                @Override
                public void onFilePartDone() {

                }

                @Override
                public void onClose() {
                    mFileWriter.dispose();
                }

                @Override
                public FilePart onNextPart() {
                    return null;
                }
            };
        } else {
            return mWriteCallback;
        }
    }

    /**
     * Used where the writer is a LocalFileWriter, in directions 2, 3 and 4.
     */
    private IWriteFileCallback getLocalWriteFileCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {
                @Override
                public void onError(int error) {
                    if (mFileWriter != null && mCloseCounter == 0) {
                        stopTransfer();
                        mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                    }
                }

                @Override
                public void onSuccess() {
                    mWritingIsFinished = true;
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                }

                @Override
                public void onFilePartDone() {

                }

                @Override
                public void onClose() {
                    mFileWriter.dispose();
                }

                @Override
                public FilePart onNextPart() {
                    return null;
                }
            };
        } else {
            return mWriteCallback;
        }
    }

    /**
     * Used for a LocalFileReader in directions 0, 3 and 7; parts are queued exactly as in the S3
     * read callback.
     */
    private IReadFileCallback getLocalReadFileCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {
                @Override
                public void onError(int error) {
                    // A remote writer (direction 0) reports the end itself when it is closed.
                    if (mFileWriter != null && mCloseCounter == 0) {
                        stopTransfer();
                        if (mDirection != 0) {
                            mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                        }
                    }
                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onFilePart(FilePart part) {
                    mEndOfFile = part.isLastPart();
                    savePartToQueue(part);
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }

                @Override
                public void onClose() {
                    mFileReader.dispose();
                }
            };
        } else {
            return mReadCallback;
        }
    }

    /**
     * Callback for a remote session reader (directions 1, 2 and 8); its onError stops the transfer
     * without checking mCloseCounter and relies on stopTransfer ignoring repeat calls.
     */
    private IReadFileCallback getReadCallback() {
        if (mReadCallback == null) {
            return new IReadFileCallback() {
                @Override
                public void onError(int error) {
                    stopTransfer();
                    if (mDirection != 1) {
                        mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                    }
                }

                @Override
                public void onSuccess() {
                    // The whole source has been read: with mFileWasDownloaded set, onNextPart
                    // returns an empty last part once the queue is empty, and an idle writer is
                    // started to drain what remains.
                    mEndOfFile = true;
                    mFileWasDownloaded = true;
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }

                @Override
                public void onFilePart(FilePart part) {
                    mEndOfFile = part.isLastPart();
                    savePartToQueue(part);
                    if (!mIsWriting) {
                        mIsWriting = true;
                        mFileWriter.start();
                    }
                }

                @Override
                public void onClose() {
                    mIsReaderAlreadyClose = true;
                    mFileReader.dispose();
                }
            };
        } else {
            return mReadCallback;
        }
    }

    /**
     * Write callback for a remote writer (directions 0, 1 and 5), which pulls its parts through
     * onNextPart rather than reading the queue.
     */
    private IWriteFileCallback getWriteCallback() {
        if (mWriteCallback == null) {
            return new IWriteFileCallback() {
                @Override
                public void onError(int error) {
                    // Closing the writer reports the end through onClose.
                    stopTransfer();
                }

                @Override
                public void onSuccess() {
                    mWritingIsFinished = true;
                }

                @Override
                public void onFilePartDone() {
                    // Resumes the reader only when it was suspended for back-pressure, the queue
                    // is below the limit and the source is not fully read. At limit 10 a resume
                    // raises it to 11, and the next fill drops it back to 10.
                    if (mParts.size() < currentCapacity && !mFileWasDownloaded && mReaderIsPaused) {
                        mFileReader.start();
                        mReaderIsPaused = false;
                        if (currentCapacity <= MIN_QUEUE_CAPACITY) currentCapacity++;
                    }
                    mFileWriter.suspend();
                    mFileWriter.start();
                }

                @Override
                public void onClose() {
                    // Directions 0, 1 and 5 report the file here when the remote writer closes,
                    // which is why their read error paths skip the listener call.
                    mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
                    mFileWriter.dispose();
                }

                @Override
                public FilePart onNextPart() {
                    // There are three cases. An empty queue while the source is still being read
                    // returns an empty part not marked last, marks the writer idle and suspends
                    // it, so the next queued part restarts it. A queued part is counted toward
                    // progress and passed on with its data and last-part flag. An empty queue
                    // after the whole source is read returns an empty part marked last.
                    FilePart filePart = mParts.poll();
                    if (filePart == null && !mFileWasDownloaded) {
                        mIsWriting = false;
                        mFileWriter.suspend();
                        return new FilePart(new byte[0], false);
                    } else if (filePart != null) {
                        mSftpProgressMonitor.addTransferredBytes(filePart.getData().length);
                        return new FilePart(filePart.getData(), filePart.isLastPart());
                    } else {
                        return new FilePart(new byte[0], true);
                    }
                }
            };
        } else {
            return mWriteCallback;
        }
    }

    public void addAllParts(List<FilePart> parts) {
        mParts.clear();
        for (FilePart part : parts) {
            mParts.offer(part);
        }
        mFileWriter.start();
    }

    public int getDirection() {
        return mDirection;
    }

    /**
     * Besides returning the live queue, sets mEndOfFile when the next part to be taken is the last
     * one, so a writer polling the queue sees end of file once only that part remains.
     */
    public Queue<FilePart> getPartsQueue() {
        if (mParts.size() != 0 && mParts.peek().isLastPart()) {
            mEndOfFile = true;
        }
        return mParts;
    }

    public boolean isEndOfFile() {
        return mEndOfFile;
    }

    public void pauseTransfer() {
        mFileReader.suspend();
        mFileWriter.suspend();
    }

    /**
     * Once the queue holds currentCapacity parts the reader is suspended and the limit shrinks by
     * one, not below 10. Example: at limit 64 the 64th part suspends the reader and the limit
     * becomes 63, so the next fill stops at 63 parts.
     */
    public void savePartToQueue(FilePart part) {
        mParts.offer(part);
        if (mParts.size() >= currentCapacity) {
            mFileReader.suspend();
            mReaderIsPaused = true;
            if (currentCapacity > MIN_QUEUE_CAPACITY) currentCapacity--;
        }
    }

    /**
     * Takes a byte count to add, not a running total; S3FileWriter turns cumulative upload
     * progress into deltas before calling this.
     */
    public void setTransferProgress(long progress) {
        mSftpProgressMonitor.addTransferredBytes(progress);
    }

    public void setWaitingOfReader(boolean waitingOfReader) {
        mWaitingOfReader = waitingOfReader;
    }

    public void setWriting(boolean writing) {
        mIsWriting = writing;
    }

    /**
     * Direction 3 copies at once with commons-io, shows any IOException message, and then reports
     * the file as done. A direction 1 copy of the same path on the same host is reported done
     * without copying. Every other case starts the reader, after which the callbacks drive the
     * transfer.
     */
    public void startTransfer() {

        if (mDirection == 3) {
            if (!mFullSourcePath.equals(mDestinationPath)) {
                File srcFile = new File(mAbsSourcePath + File.separator + mSourcePath);
                File destFile = new File(mDestinationPath);
                try {
                    if (srcFile.isDirectory()) {
                        FileUtils.copyDirectory(srcFile, destFile);
                    } else {
                        FileUtils.copyFile(srcFile, destFile);
                    }
                } catch (IOException e) {
                    mSftpSessionActionListener.showErrorMessage(e.getMessage());
                }
            }
            mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
        } else if (mFullSourcePath.equals(mDestinationPath) && (mDirection == 1 && mSourceHost.equals(mDestinationHost))) {
            mSftpSessionActionListener.onFileTransferred(mDirection, mIsLastFile);
        } else {
            mFileReader.start();
        }
    }

    /**
     * Only the first call acts: it closes the reader unless that reader's onClose has already run,
     * then the writer; later calls only raise the counter.
     */
    public void stopTransfer() {
        mCloseCounter++;
        if (mCloseCounter == 1) {
            if (!mIsReaderAlreadyClose) {
                mFileReader.close();
            }
            mFileWriter.close();
        }
    }
}
