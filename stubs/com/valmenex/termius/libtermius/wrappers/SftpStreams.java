// Part of the LibTermiusSshClient stand-in: the file reader and writer controllers of its SFTP
// channel (JSch ChannelSftp). Reads and writes run on the client's worker thread one part at a
// time; callbacks are posted to the main thread. See IFileStreamController for the contract.
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/**
 * Moves a remote file over a JSch SFTP channel in parts of up to 65536 bytes, doing the channel
 * I/O on the worker executor and delivering every callback through the main-thread Handler. The
 * reader keeps one part read ahead so it can flag the last part. It chains each next read from the
 * main thread after the previous part was handed on, and stops when suspended or closed, until
 * start() resumes it. The writer pulls one part from its callback per start() and opens the remote
 * file with overwrite on the first write. On the last part it closes the file and applies the mode
 * with chmod. Failures are reported as the SftpException id, or 4 for any other exception.
 */
class SftpStreams {
    static final int PART_SIZE = 65536;
    static final int SSH_FX_FAILURE = 4;

    static int status(Exception e) {
        return e instanceof SftpException ? ((SftpException) e).id : SSH_FX_FAILURE;
    }

    /** Reads a remote file part by part; each next part is read after the previous was handed on, unless suspended. */
    static class Reader implements IFileStreamController {
        private final ChannelSftp mSftp;
        private final String mPath;
        private final IReadFileCallback mCallback;
        private final ExecutorService mWorker;
        private final Handler mMain;
        private InputStream mInput;
        private byte[] mNext;
        private volatile boolean mSuspended;
        private volatile boolean mReading;
        private volatile boolean mClosed;
        private volatile boolean mDone;

        Reader(ChannelSftp sftp, String path, IReadFileCallback callback, ExecutorService worker, Handler main) {
            mSftp = sftp;
            mPath = path;
            mCallback = callback;
            mWorker = worker;
            mMain = main;
        }

        @Override
        public synchronized void start() {
            mSuspended = false;
            if (!mReading && !mDone && !mClosed) {
                mReading = true;
                mWorker.execute(this::readPart);
            }
        }

        private byte[] readChunk() throws Exception {
            byte[] buffer = new byte[PART_SIZE];
            int total = 0;
            int read;
            while (total < PART_SIZE && (read = mInput.read(buffer, total, PART_SIZE - total)) != -1) {
                total += read;
            }
            return total == 0 ? null : Arrays.copyOf(buffer, total);
        }

        private void readPart() {
            if (mClosed) {
                return;
            }
            try {
                if (mInput == null) {
                    mInput = mSftp.get(mPath);
                    mNext = readChunk();
                }
                byte[] data = mNext == null ? new byte[0] : mNext;
                mNext = mNext == null ? null : readChunk();
                final boolean isLast = mNext == null;
                final FilePart part = new FilePart(data, isLast);
                mMain.post(() -> {
                    if (mClosed) {
                        return;
                    }
                    mCallback.onFilePart(part);
                    if (isLast) {
                        mDone = true;
                        mCallback.onSuccess();
                        return;
                    }
                    synchronized (Reader.this) {
                        if (mSuspended || mClosed) {
                            mReading = false;
                        } else {
                            mWorker.execute(Reader.this::readPart);
                        }
                    }
                });
            } catch (Exception e) {
                mReading = false;
                mMain.post(() -> mCallback.onError(status(e)));
            }
        }

        @Override
        public void suspend() {
            mSuspended = true;
        }

        @Override
        public void close() {
            mClosed = true;
            mWorker.execute(() -> {
                try {
                    if (mInput != null) mInput.close();
                } catch (Exception ignored) {
                }
                mMain.post(mCallback::onClose);
            });
        }

        @Override
        public void dispose() {
            mInput = null;
            mNext = null;
        }
    }

    /** Writes a remote file from the parts the callback supplies, one part per start(). */
    static class Writer implements IFileStreamController {
        private final ChannelSftp mSftp;
        private final String mPath;
        private final int mMode;
        private final IWriteFileCallback mCallback;
        private final ExecutorService mWorker;
        private final Handler mMain;
        private OutputStream mOutput;
        private volatile boolean mSuspended;
        private volatile boolean mClosed;
        private volatile boolean mFinished;

        Writer(ChannelSftp sftp, String path, int mode, IWriteFileCallback callback, ExecutorService worker, Handler main) {
            mSftp = sftp;
            mPath = path;
            mMode = mode;
            mCallback = callback;
            mWorker = worker;
            mMain = main;
        }

        @Override
        public void start() {
            mSuspended = false;
            // Scheduled, not run here: start() is called from inside onFilePartDone.
            mMain.post(this::nextPart);
        }

        private void nextPart() {
            if (mSuspended || mClosed || mFinished) {
                return;
            }
            final FilePart part = mCallback.onNextPart();
            if (part == null) {
                return;
            }
            final byte[] data = part.getData() == null ? new byte[0] : part.getData();
            if (data.length == 0 && !part.isLastPart()) {
                return; // nothing yet; the caller starts again when data arrives
            }
            if (part.isLastPart()) {
                mFinished = true;
            }
            mWorker.execute(() -> {
                try {
                    if (mOutput == null) {
                        mOutput = mSftp.put(mPath, ChannelSftp.OVERWRITE);
                    }
                    if (data.length > 0) {
                        mOutput.write(data);
                    }
                    if (part.isLastPart()) {
                        mOutput.close();
                        mOutput = null;
                        mSftp.chmod(mMode, mPath);
                        mMain.post(() -> {
                            mCallback.onSuccess();
                            mCallback.onClose();
                        });
                    } else {
                        mMain.post(mCallback::onFilePartDone);
                    }
                } catch (Exception e) {
                    mMain.post(() -> mCallback.onError(status(e)));
                }
            });
        }

        @Override
        public void suspend() {
            mSuspended = true;
        }

        @Override
        public void close() {
            mClosed = true;
            mWorker.execute(() -> {
                try {
                    if (mOutput != null) mOutput.close();
                } catch (Exception ignored) {
                }
                mMain.post(mCallback::onClose);
            });
        }

        @Override
        public void dispose() {
            mOutput = null;
        }
    }
}
