/*
 * Defines what a file panel needs from the side it shows: moving between folders with a back and
 * forward history, listing in a sort order, file operations, and S3 storage-class calls.
 * Subclasses keep the history in mHistoryPaths, with mIdxHistory pointing at the current entry,
 * and canGoBackward and canGoForward read only those two fields. Most operations return nothing,
 * so their results have to come back through listeners rather than return values.
 */
package com.server.auditor.ssh.client.sftp;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.transfer.S3Operations;

import common.base.app.data.sftp.entries.FileSystemEntry;
import common.base.app.data.sftp.sorting.SortType;
import terminal.emulator.core.session.TerminalSession;

import java.util.ArrayList;
import java.util.List;

/**
 * What a file panel asks of the side it shows (a remote host or an S3 bucket): navigation with a
 * history of visited paths, listing in a chosen order, and the file operations.
 */
public abstract class FileSystemManager {

    /**
     * Index of the current folder in mHistoryPaths; going back is possible above 0, and going
     * forward is possible below the last index.
     */
    protected int mIdxHistory = 0;
    protected List<String> mHistoryPaths = new ArrayList<>();
    /**
     * Stays empty until a subclass sets the first folder.
     */
    protected String mCurrentPath = "";
    protected SortType mSortType;
    protected OnSftpCalcSizeListener mOnSftpCalcSizeListener;

    public abstract void cd(String path);

    public abstract void cdBackward();

    public abstract void cdForward();

    protected abstract void cdWithoutHistory(String path);

    public boolean canGoBackward() {
        return mIdxHistory > 0;
    }

    public boolean canGoForward() {
        // With history [/, /home, /home/u] and index 1, both directions are open. An empty history
        // with index 0 allows neither, since forward would need 0 < -1.
        return mIdxHistory < mHistoryPaths.size() - 1;
    }

    public String getCurrentPath() {
        return mCurrentPath;
    }

    public abstract void requestHomePath();

    public abstract void mkDir(String dirName);

    public abstract void rename(String oldName, String newName);

    public abstract void rm(FileSystemEntry entry);

    public abstract void rm(List<FileSystemEntry> list);

    public abstract void changeMode(String path, int permissions);

    public abstract void getChannelPath();

    public abstract void getRealCurrentPath();

    public abstract void ls(SortType sortBy);

    public abstract void ls();

    public abstract boolean putPath(String path);

    public abstract boolean putPath(String path, TerminalSession terminalSession);

    public abstract long getId();

    public abstract boolean isLegacy();

    public abstract boolean isS3Manager();

    public abstract void getStorageClass(String path, S3Operations.OnS3ResponseListener setter);

    public abstract void changeStorageClass(String path, StorageClass storageClass, S3Operations.OnS3ResponseListener setter);

    public abstract Connection getSshConnection();

    public abstract TerminalSession getTerminalSession();

    public abstract void calculateSizeChosen(String filePath, List<FileSystemEntry> list,
                                             OnSftpCalcSizeListener onCalcSizeListener);

    /** The bucket an S3 panel shows; other panels have none. */
    public String getBucketName() {
        return null;
    }
}
