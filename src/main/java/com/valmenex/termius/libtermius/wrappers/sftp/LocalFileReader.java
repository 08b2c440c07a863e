/*
 * Reads a local file as a sequence of FileParts of at most 64 KiB and hands each one to the read
 * callback. start clears the pause flag and reads parts back to back until the last part is
 * delivered or suspend sets the flag. A later start resumes from the stream's current position.
 * After the last part the stream is closed, and mIsRead stops any further reads. Failures to open
 * or read are reported as onError(2).
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LocalFileReader implements IFileStreamController {

    /**
     * 65536 bytes, which is 64 KiB per part.
     */
    private final int PART_SIZE = 65536;

    private IReadFileCallback mReadCallback;
    private FileInputStream mFileInputStream;
    private SftpFileTransfer mSftpFileTransfer;
    private File file;
    private boolean mIsPaused = false;
    private boolean mIsRead = false;

    public LocalFileReader(String sourcePath, SftpFileTransfer sftpFileTransfer, IReadFileCallback readCallback) {
        mReadCallback = readCallback;
        mSftpFileTransfer = sftpFileTransfer;
        // A missing source file is created empty, so reading it gives a single zero-length last
        // part.
        file = new File(sourcePath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            mFileInputStream = new FileInputStream(file);
        } catch (IOException e) {
            // If opening fails, mFileInputStream stays null and only the error callback runs.
            mReadCallback.onError(2);
        }
    }

    @Override
    public void dispose() {
        closeStream();
    }

    @Override
    public void close() {
        // close releases the stream and also notifies onClose; dispose only releases the stream.
        closeStream();
        mReadCallback.onClose();
    }

    private void closeStream() {
        if (mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() {
        mIsPaused = false;
        // once the last part is handed on, the stream is closed and a restart reads nothing
        if (!mIsRead) {
            readFile();
        }
    }

    private void readFile() {
        byte byteArray[];
        try {
            // Example: with 100000 bytes available the first part is 65536 bytes, and the second
            // is sized exactly to the remaining 34464.
            if (mFileInputStream.available() < PART_SIZE) {
                byteArray = new byte[mFileInputStream.available()];
            } else {
                byteArray = new byte[PART_SIZE];
            }
            int read = mFileInputStream.read(byteArray);
            // A part is the last one when available reports 0 after reading it.
            boolean isLastPart = (mFileInputStream.available() == 0);
            FilePart filePart = new FilePart(byteArray, isLastPart);
            if (isLastPart) {
                mIsRead = true;
                // The stream is closed before the callback receives the last part.
                closeStream();
            }
            mReadCallback.onFilePart(filePart);
            // Suspension takes effect only between parts: the part just read is delivered before
            // the flag is checked.
            if (!isLastPart && !mIsPaused) {
                readFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mReadCallback.onError(2);
        }
    }

    @Override
    public void suspend() {
        mIsPaused = true;
    }
}
