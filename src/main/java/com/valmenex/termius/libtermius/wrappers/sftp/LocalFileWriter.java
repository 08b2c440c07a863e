/*
 * Writes FileParts taken from the shared SftpFileTransfer queue into a local file, overwriting any
 * existing content. start clears the suspend flag and drains the queue one part at a time; the
 * last part closes the file and signals success. If the queue runs dry before the end, the writer
 * marks the transfer as waiting for the reader and not writing, and start must be called again
 * once more parts arrive. A write failure closes the stream and reports onError(2).
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.sftp.FilePart;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocalFileWriter implements IFileStreamController {

    private boolean mIsSuspended = false;
    private FileOutputStream mFileOutputStream;
    private IWriteFileCallback mWriteCallback;
    private SftpFileTransfer mSftpFileTransfer;

    public LocalFileWriter(String targetPath, SftpFileTransfer sftpFileTransfer, IWriteFileCallback writeCallback) {
        mWriteCallback = writeCallback;
        mSftpFileTransfer = sftpFileTransfer;
        File file = new File(targetPath);
        try {
            file.createNewFile();
            // false opens the file for overwriting, not appending.
            mFileOutputStream = new FileOutputStream(file, false);
        } catch (IOException e) {
            mWriteCallback.onError(2);
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void close() {
        // Only notifies onClose; the output stream is closed on the last part or after a write
        // error.
        mWriteCallback.onClose();
    }

    @Override
    public void start() {
        mIsSuspended = false;
        writePartsToFile();
    }

    private void writePartsToFile() {
        if (mSftpFileTransfer.getPartsQueue().size() != 0) {
            FilePart filePart = mSftpFileTransfer.getPartsQueue().poll();
            // poll can still return null after the size check, and that case is handled the same
            // way as an empty queue.
            if (filePart == null) {
                // End of file with nothing left queued counts as success, even though no part was
                // flagged as last.
                if (mSftpFileTransfer.isEndOfFile()) {
                    mWriteCallback.onSuccess();
                } else {
                    mSftpFileTransfer.setWaitingOfReader(true);
                    mSftpFileTransfer.setWriting(false);
                }
            } else {
                try {
                    byte[] data = filePart.getData();
                    mFileOutputStream.write(data);
                    // Progress advances by the bytes just written, for example 65536 for a full
                    // part.
                    mSftpFileTransfer.setTransferProgress(data.length);

                    if (filePart.isLastPart()) {
                        mFileOutputStream.close();
                        mWriteCallback.onSuccess();
                    } else if (!mIsSuspended) {
                        writePartsToFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        mFileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                    mWriteCallback.onError(2);
                }
            }
        } else {
            if (mSftpFileTransfer.isEndOfFile()) {
                mWriteCallback.onSuccess();
            } else {
                mSftpFileTransfer.setWaitingOfReader(true);
                mSftpFileTransfer.setWriting(false);
            }
        }
    }

    @Override
    public void suspend() {
        mIsSuspended = true;
    }
}
