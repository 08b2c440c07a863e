/*
 * Drives one file browser pane on top of a FileSystemSession: path navigation with a back/forward
 * history, file operations, size totals and queued copies between local storage, remote hosts and
 * S3. Nearly every operation is forwarded to the session together with the action listener, so
 * most results arrive through that listener rather than as return values, and
 * setLibTermiusSftpActionListener should be called before anything else. A transfer runs in
 * stages: a start method stores the source and destination managers, the entry list, the
 * destination path and the progress monitor in fields. Next it totals the size, locally or through
 * the session. prepareListForUpload or preparePutList then builds the final list, and
 * transferEntries copies it into the shared queue, which transferNextFileFromList drains one entry
 * per call.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.OnSftpCalcSizeListener;
import com.server.auditor.ssh.client.sftp.FileSystemManager;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;
import com.server.auditor.ssh.client.transfer.S3Operations;

import terminal.emulator.core.session.TerminalSession;
import common.base.app.data.sftp.sorting.SortType;
import common.base.app.data.sftp.entries.FileSystemEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SftpManager extends FileSystemManager {

    /**
     * Transfer direction codes, passed unchanged as the type argument of
     * FileSystemSession.transferFile.
     */
    public static final int FROM_LOCAL_TO_REMOTE = 0;
    public static final int FROM_REMOTE_TO_REMOTE = 1;
    public static final int FROM_REMOTE_TO_LOCAL = 2;
    public static final int FROM_LOCAL_TO_LOCAL = 3;
    public static final int FROM_S3_TO_LOCAL = 4;
    public static final int FROM_S3_TO_REMOTE = 5;
    public static final int FROM_S3_TO_S3 = 6;
    public static final int FROM_LOCAL_TO_S3 = 7;
    public static final int FROM_REMOTE_TO_S3 = 8;

    /**
     * Per-transfer state, overwritten by each start method and read entry by entry while the queue
     * drains.
     */
    private String mDestinationPath = "";
    private String mAbsSourcePath = "";
    private SftpManager mSourceSftpManager;
    private SftpManager mDestinationSftpManager;
    private List<FileSystemEntry> mListFileSystemEntry;
    /**
     * True until the first entry of a run starts, so there is no previous progress entry to finish
     * yet.
     */
    private boolean mIsFirstFileTransferring = true;

    protected OnLibTermiusSftpSessionActionListener mOnLibTermiusSftpSessionActionListener;
    public  FileSystemSession mFileSystemSession;
    private SftpProgressMonitor mSftpProgressMonitor;

    private TerminalSession mTerminalSession;

    private long mId;

    protected Connection mConnection;

    /**
     * The session is required, because nearly every method dereferences it, so null fails here
     * rather than later.
     */
    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection) {
        if (fileSystemSession == null) {
            throw new NullPointerException("Sftp Session cannot be null");
        }

        this.mFileSystemSession = fileSystemSession;
        this.mId = id;
        this.mConnection = connection;
    }

    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection,
                       TerminalSession terminalSession) {
        this(fileSystemSession, id, connection);
        this.mTerminalSession = terminalSession;
    }

    /**
     * Recurses into subdirectories and adds file lengths, e.g. a folder holding a 10-byte file and
     * a subfolder with a 5-byte file gives 15. listFiles returns null for a path that is not a
     * readable directory, and that counts as 0.
     */
    private long getLocalDirectorySize (String path){
        File directory = new File(path);
        long directorySize = 0;
        File[] files = directory.listFiles();
        if (files != null){
            for (File file : files){
                directorySize += file.isDirectory()? getLocalDirectorySize(file.getAbsolutePath()):file.length();
            }
        }
        return directorySize;
    }

    //region public
    @Override
    public void cd(String path) {

        // The history is updated right after the change request is sent, without waiting for the
        // listener to confirm it.
        mFileSystemSession.changePath(path,mOnLibTermiusSftpSessionActionListener);
        addHistory(path);
    }

    @Override
    public void cdBackward() {
        // No lower bound is applied here, so callers must only go back when an earlier entry
        // exists.
        mIdxHistory--;
        // Keeps the index from pointing past the last entry.
        if (mIdxHistory >= mHistoryPaths.size()){
            mIdxHistory = mHistoryPaths.size() - 1;
        }

        cdWithoutHistory(mHistoryPaths.get(mIdxHistory));
    }

    @Override
    public void cdForward() {
        // Moves through the existing history without trimming it; cdWithoutHistory is used so the
        // visit is not recorded again.
        mIdxHistory++;
        cdWithoutHistory(mHistoryPaths.get(mIdxHistory));
    }

    @Override
    protected void cdWithoutHistory(String path) {
        mFileSystemSession.changePath(path,mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void requestHomePath() {
        mFileSystemSession.requestHomePath(mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void mkDir(String dirName) {
        mFileSystemSession.makeDirectory(dirName,mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rename(String oldName, String newName) {
        mFileSystemSession.rename(oldName,newName,mOnLibTermiusSftpSessionActionListener);
    }

    public void removePreparedEntries(List<FileSystemEntry> list){
        // Reverses the caller's list in place, so entries are removed from last to first, each
        // resolved against the current path.
        Collections.reverse(list);
        for (FileSystemEntry entry: list){
            mFileSystemSession.remove(mCurrentPath + "/" +
                    entry.getName(), entry.isDirectory(), mOnLibTermiusSftpSessionActionListener);
        }
    }

    @Override
    public void rm(FileSystemEntry entry) {
        mFileSystemSession.remove(mCurrentPath + "/" + entry.getName(), entry.isDirectory(), mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void rm(List<FileSystemEntry> list) {
        // Does not delete directly: the first flag asks the session to prepare the list for
        // deletion, and the prepared list comes back through the listener. preparePutList uses the
        // same call with false.
        mFileSystemSession.prepareListForDeleteAndGet(true,
                false, mCurrentPath, list, mOnLibTermiusSftpSessionActionListener);

    }

    @Override
    public void changeMode(String path, int permissions) {
        mFileSystemSession.changeMode(path,permissions,mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void getChannelPath() {
        // Synchronously caches the session's current path, which the listing and removal calls use
        // as their base.
        mCurrentPath = mFileSystemSession.getCurrentPath();
    }

    @Override
    public void getRealCurrentPath(){
        // Reports the cached path without asking the session, so it is only as fresh as the last
        // getChannelPath.
        mOnLibTermiusSftpSessionActionListener.onGetPathRequestFinished(mCurrentPath);
    }

    @Override
    public void ls(SortType sortBy) {
        // Remembering the sort type lets the no-argument ls repeat the last listing.
        mSortType = sortBy;
        mFileSystemSession.listPath(mSortType, new ArrayList<>(), mCurrentPath,
                mOnLibTermiusSftpSessionActionListener);
    }

    @Override
    public void ls(){
        // Does nothing until a sort type has been set by ls(SortType).
        if (mSortType != null) {
            ls(mSortType);
        }
    }

    /**
     * Passes null so that this manager's own terminal session is used
     */
    @Override
    public boolean putPath(String path) {
        return putPath(path, null);
    }

    @Override
    public boolean putPath(String path, TerminalSession terminalSession) {
        // A session passed in takes priority over this manager's own; false means neither was
        // available to paste into.
        if (terminalSession != null) {
            terminalSession.paste(path);
            return true;
        } else if (mTerminalSession != null) {
            mTerminalSession.paste(path);
            return true;
        }

        return false;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isS3Manager() {
        return false;
    }

    @Override
    public void getStorageClass(String path, S3Operations.OnS3ResponseListener setter) {

    }

    @Override
    public void changeStorageClass(String path, StorageClass storageClass, S3Operations.OnS3ResponseListener setter) {

    }

    @Override
    public Connection getSshConnection() {
        return mConnection;
    }

    @Override
    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    public void setLibTermiusSftpActionListener(OnLibTermiusSftpSessionActionListener libTermiusSftpActionListener) {
        mOnLibTermiusSftpSessionActionListener = libTermiusSftpActionListener;
    }

    /**
     * Drops every entry after the current index, then advances the index. Example: [a,b,c] at
     * index 0, then addHistory("d") gives [a,d] at index 1. A path equal to the last entry is not
     * added and the index stays.
     */
    public void addHistory(String path){

        // Trims the forward entries. Starting at the current index, the loop runs size - index - 1
        // times; for example, size 4 at index 1 removes two trailing entries.
        if (mIdxHistory != (mHistoryPaths.size()-1)){
            int sizeOfList = mHistoryPaths.size();
            int idx = mIdxHistory;
            while(++idx < sizeOfList){
                mHistoryPaths.remove(mHistoryPaths.size()-1);
            }

        }

        // Skips only a repeat of the newest entry; an equal path deeper in the history is still
        // added.
        if(mHistoryPaths.size() != 0) {
            if(mHistoryPaths.get(mHistoryPaths.size() - 1).equals(path)) {
                return;
            }
        }

        mIdxHistory++;
        mHistoryPaths.add(path);
    }

    /**
     * Seeds the history only when it is empty, and leaves the index unchanged.
     */
    public void initHistory(String path){
        if (mHistoryPaths.size() == 0){
            mHistoryPaths.add(path);
        }
    }

    public void getSizeOfFilesOnRemoteHost(boolean isSourceManager,
                                           String filePath, List<FileSystemEntry> list){
        // isSourceManager tells the session which end of the transfer this manager is, and the
        // size result comes back through the listener.
        mFileSystemSession.getGetSizeFileModels(isSourceManager, filePath, list,
                mOnLibTermiusSftpSessionActionListener);
    }

    public void getSizeOfLocalFiles(String filePath, List<FileSystemEntry> list){
        long sizeOfFilesInBytes = 0;
        for (FileSystemEntry entry : list){
            // Directories are measured on disk recursively, and plain files use the size already
            // stored in the entry. For example, a 100-byte file plus a folder holding 50 + 50
            // bytes gives 200.
            sizeOfFilesInBytes += entry.isDirectory() ?
                    getLocalDirectorySize(String.format("%s/%s", filePath, entry.getName())) : entry.getSize();

        }

        prepareListForUpload(filePath, sizeOfFilesInBytes);
    }

    public void cancelTransferring(){
        mFileSystemSession.cancelTransferring();
    }

    public void prepareListForUpload(String filePath, long sizeOfFilesInBytes){
        // The total has to reach the monitor before any entry starts, so overall progress has a
        // denominator.
        mSftpProgressMonitor.setTotalSize(sizeOfFilesInBytes);
        List<FileSystemEntry> preparedList = mFileSystemSession.prepareListOfLocalFiles(filePath,
                mListFileSystemEntry);
        for (FileSystemEntry entry : preparedList){
            (new Object[1])[0] = entry.getName();
        }
        // The direction depends only on the destination manager: none means local to local, an S3
        // manager means local to S3, and any other manager means local to remote.
        if(mDestinationSftpManager != null){
            if(mDestinationSftpManager.isS3Manager()){
                transferEntries(FROM_LOCAL_TO_S3, filePath, preparedList);
            } else {
                transferEntries(FROM_LOCAL_TO_REMOTE, filePath, preparedList);
            }
        } else {
            transferEntries(FROM_LOCAL_TO_LOCAL, filePath, preparedList);
        }

    }

    public void preparePutList(boolean isSourceManager, String filePath, long sizeInBytes){
        mSftpProgressMonitor.setTotalSize(sizeInBytes);

        // The false flag selects preparing for a copy rather than a delete, using the entry list
        // stored by the start method.
        mFileSystemSession.prepareListForDeleteAndGet(false, isSourceManager, filePath, mListFileSystemEntry,
                mOnLibTermiusSftpSessionActionListener);
    }

    public void startTransferFilesFromLocalStorageToRemoteHost(String absSourcePath, String destinationPath,
                                                               SftpManager destinationSftpManager,
                                                               List<FileSystemEntry> list,
                                                               SftpProgressMonitor sftpProgressMonitor){
        this.mDestinationPath = destinationPath;
        this.mSourceSftpManager = null;
        this.mDestinationSftpManager = destinationSftpManager;
        // The caller's list object becomes the transfer queue itself, so transferEntries later
        // clears and refills it.
        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        // Local sizes are computed synchronously, so preparation and the first transfer begin
        // within this call.
        getSizeOfLocalFiles(absSourcePath, mListFileSystemEntry);
    }

    public void startTransferFilesFromRemoteHostToLocalStorage(String filePath,
                                                               List<FileSystemEntry> list,
                                                               String pausedPath,
                                                               SftpManager sourceSftpManager,
                                                               SftpProgressMonitor sftpProgressMonitor){
        // No destination manager marks the local end as the destination, and the size request
        // tells the session this manager is not the source.
        this.mSourceSftpManager = sourceSftpManager;
        this.mDestinationSftpManager = null;
        this.mDestinationPath = pausedPath;
        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        getSizeOfFilesOnRemoteHost(false, filePath, list);
    }

    public void startTransferFilesBetweenRemoteHosts(String filePath, String pausedPath,
                                                     SftpManager sourceSftpManager,
                                                     SftpManager destinationSftpManager,
                                                     List<FileSystemEntry> list,
                                                     SftpProgressMonitor sftpProgressMonitor){
        this.mDestinationPath = pausedPath;
        this.mSourceSftpManager = sourceSftpManager;
        this.mDestinationSftpManager = destinationSftpManager;
        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        // Unlike the remote-to-local case, this reports the manager as the source side to the
        // session.
        getSizeOfFilesOnRemoteHost(true, filePath, list);

    }

    public void startTransferFromLocalToLocal(String filePath, String pausedPath,
                                              List<FileSystemEntry> list,
                                              SftpProgressMonitor sftpProgressMonitor){
        // With both managers null, prepareListForUpload picks FROM_LOCAL_TO_LOCAL.
        this.mSourceSftpManager = null;
        this.mDestinationSftpManager = null;
        this.mDestinationPath = pausedPath;
        this.mListFileSystemEntry = list;
        this.mSftpProgressMonitor = sftpProgressMonitor;
        getSizeOfLocalFiles(filePath, mListFileSystemEntry);
    }

    @Override
    public void calculateSizeChosen(String filePath, List<FileSystemEntry> list,
                                    OnSftpCalcSizeListener onCalcSizeListener){
        // Unlike getSizeOfLocalFiles, this sums only the stored entry sizes without walking
        // directories, and it answers synchronously; entries of 3 and 7 bytes report 10.
        mOnSftpCalcSizeListener = onCalcSizeListener;
        long sizeOfFilesInBytes = 0;
        for (FileSystemEntry entry : list){
            sizeOfFilesInBytes += entry.getSize();
        }
        onCalcSizeListener.onSizeCalculated(sizeOfFilesInBytes);
    }

    public void endOfTransferring(){
        // remove progress bar from view
        mSftpProgressMonitor.finishCurrentEntry();
        // Finishes the current progress entry before stopping the monitor, as the empty-queue
        // branch of transferNextFileFromList does.
        mSftpProgressMonitor.stop();

        // clean values in field
        mSourceSftpManager = null;
        // The destination manager and the queue are left as they are, and only the source manager
        // and the first-entry flag are reset.
        mIsFirstFileTransferring = true;
    }

    public void transferEntries(int type, String absSourcePath, List<FileSystemEntry> list){
        mAbsSourcePath = absSourcePath;

        // Clears and refills the queue in place instead of replacing the reference, because the
        // transfer methods read mListFileSystemEntry.
        mListFileSystemEntry.clear();
        mListFileSystemEntry.addAll(list);

        // start transfer first entry from list
        transferNextFileFromList(type);

    }

    public void transferNextFileFromList(int type) {
        // Each call starts exactly one entry, taken from the head of the queue. The queue is empty
        // once the last entry has been taken, and a further call then shuts the progress monitor
        // down.
        if (!mListFileSystemEntry.isEmpty()) {

            // remove current entry from progress bar after finish copying.
            // Not for the first file entry
            if (!mIsFirstFileTransferring) {
                // Closes the progress entry of the previous file before the next one is shown.
                mSftpProgressMonitor.finishCurrentEntry();
            } else {
                mIsFirstFileTransferring = false;
            }

            FileSystemEntry currentEntry = mListFileSystemEntry.get(0);
            mListFileSystemEntry.remove(0);

            // show current progress bar
            String pausedPath = String.format("%s/%s", mDestinationPath, currentEntry.getName());
            // An S3 destination gets the destination path alone instead of the usual
            // destination/name; for example, "/home/u" and "a.txt" otherwise give "/home/u/a.txt".
            if ((mDestinationSftpManager != null) && (mDestinationSftpManager.isS3Manager())){
                pausedPath = mDestinationPath;
            }
            // The source path is joined with the platform separator, while the destination path is
            // always joined with "/".
            mSftpProgressMonitor.startEntry(1,
                    mAbsSourcePath + File.separator + currentEntry.getName(), pausedPath, currentEntry.getSize());

            // mark entry as last
            boolean isLast = mListFileSystemEntry.isEmpty();

            // start to copy
            mFileSystemSession
                    .transferFile(type, mAbsSourcePath, currentEntry.getName(), pausedPath, isLast,
                            currentEntry.isDirectory(), mSourceSftpManager, mDestinationSftpManager,
                            mSftpProgressMonitor, mOnLibTermiusSftpSessionActionListener);

        } else {
            // remove progress from view and clean values for transferring
            mSftpProgressMonitor.finishCurrentEntry();
            // The same shutdown as endOfTransferring, except that the source manager is kept.
            mSftpProgressMonitor.stop();
            // Resetting the flag lets the next run's first entry skip finishing a previous one.
            mIsFirstFileTransferring = true;
        }
    }

    public FileSystemSession getFileSystemSession() {
        return mFileSystemSession;
    }
}
