/*
 * Holds the running state of one transfer of several entries and pushes every change to a single
 * listener. setTotalSize opens a transfer and resets the byte count and the stop flag. startEntry
 * and finishCurrentEntry bracket each entry, addTransferredBytes accumulates the bytes done, and
 * stop marks cancellation.
 */
package com.server.auditor.ssh.client.sftp;

/**
 * Progress of a transfer of several entries: the total size, the bytes done, and the entry being
 * copied now. A listener (the SFTP screen) hears of every change.
 */
public class SftpProgressMonitor {

    public interface ProgressListener {
        void onProgressChanged(SftpProgressMonitor monitor);
    }

    private final ProgressListener mListener;
    private long mTotalSize;
    private long mTransferredBytes;
    private int mEntryCount;
    private String mSource;
    private String mDestination;
    private long mEntrySize;
    private boolean mStopped;

    public SftpProgressMonitor(ProgressListener listener) {
        mListener = listener;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
        // Reset here so that a monitor reused for the next transfer counts from zero and is no
        // longer marked stopped.
        mTransferredBytes = 0;
        mStopped = false;
        notifyListener();
    }

    public void addTransferredBytes(long bytes) {
        mTransferredBytes += bytes;
        notifyListener();
    }

    public void startEntry(int count, String source, String destination, long size) {
        mEntryCount = count;
        mSource = source;
        mDestination = destination;
        mEntrySize = size;
        notifyListener();
    }

    public void finishCurrentEntry() {
        // Clearing the source tells the listener that no entry is in flight; the SFTP screen skips
        // its text update while the source is null.
        mSource = null;
        mDestination = null;
        mEntrySize = 0;
        notifyListener();
    }

    public void stop() {
        mStopped = true;
        notifyListener();
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public String getSource() {
        return mSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public boolean isStopped() {
        return mStopped;
    }

    private void notifyListener() {
        // A null listener is allowed; changes are then only stored.
        if (mListener != null) {
            mListener.onProgressChanged(this);
        }
    }
}
