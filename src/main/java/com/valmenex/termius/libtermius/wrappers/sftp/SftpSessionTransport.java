/*
 * Adapts a LibTermiusSshClient to the FileSystemSessionTransport API, turning each file operation
 * into an asynchronous client call whose callback reports to an
 * OnLibTermiusSftpSessionActionListener. Connection state comes from two listeners: the client
 * listener records the SSH state, and the SFTP listener reports connected only when that state is
 * CONNECTED, so the SSH connection must be seen before SFTP readiness counts. The current remote
 * directory is kept in mChannelPath, set by path requests and read by other sessions when a
 * transfer creates folders. Recursive listings are built level by level by lsDirectory and
 * scanEntries, and file copies go to an SftpFileTransfer that is kept so it can be cancelled.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.text.TextUtils;
import android.view.View;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.ssh.listeners.OnClientStateChangedListener;
import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IGeneralCallback;
import com.valmenex.termius.libtermius.sftp.IListDirCallback;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IReadLinkCallback;
import com.valmenex.termius.libtermius.sftp.IStatCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.valmenex.termius.libtermius.wrappers.options.SftpOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.LsCallback;
import com.valmenex.termius.libtermius.wrappers.sftp.callbacks.ScanFolderCallback;
import com.server.auditor.ssh.client.transfer.S3Operations;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.aws.managers.S3SftpManager;

import core.terminal.engine.transport.api.base.TransportLogger;
import common.base.app.data.sftp.sorting.SortType;
import common.base.app.data.sftp.entries.FileSystemEntry;
import common.base.app.data.sftp.entries.FileSystemEntryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SftpSessionTransport extends FileSystemSessionTransport {
    /**
     * Current remote directory; starts empty and is replaced by changePath, requestHomePath or
     * setChannelPath.
     */
    private String mChannelPath = "";
    /**
     * Holds only the most recently started file transfer, which is the one cancelTransferring
     * stops.
     */
    private SftpFileTransfer mSftpFileTransfer;
    private IFileStreamController mFileWriter, mFileReader;

    private LibTermiusSshClient mSftpClient;

    private enum SshState {
        CONNECTED, DISCONNECTED, FAILED
    }

    /**
     * Written only by the client state listener; the SFTP ready callback reads it to decide
     * whether to announce the connection.
     */
    private SshState sshState = SshState.DISCONNECTED;

    private OnSftpStateChanged mOnSftpStateChanged = new OnSftpStateChanged() {
        @Override
        public void onReady() {
            // SFTP readiness alone is not enough: if the SSH layer has not reported onConnected
            // first, the ready event is dropped and no connected notification is sent.
            if (sshState == SshState.CONNECTED) {
                notifyOnConnected();
            }
        }

        @Override
        public void onFailed() {
            String sftpTag = "Sftp connection was failed";
            notifyOnFail(new Exception(sftpTag));
        }
    };

    private OnClientStateChangedListener mOnClientStateChanged = new OnClientStateChangedListener() {
        @Override
        public void onConnected() {
            sshState = SshState.CONNECTED;
        }

        @Override
        public void onDisconnected() {
            // Moving to DISCONNECTED also means any later SFTP ready event is ignored until the
            // SSH client connects again.
            sshState = SshState.DISCONNECTED;
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception e) {
            sshState = SshState.FAILED;
            notifyOnFail(e);
        }
    };

    /**
     * Both listeners are registered here, before connect() can be called, so every state change
     * from the client reaches this transport.
     */
    public SftpSessionTransport(SshOptions sshOptions) {
        mSftpClient = new LibTermiusSshClient(sshOptions);
        mSftpClient.initSftpOptions();
        mSftpClient.setOnSftpStateChanged(mOnSftpStateChanged);
        mSftpClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    /**
     * Derives the direction code only from the two managers; a null manager counts as the local
     * side. Every null and S3 combination is covered, so the incoming default is always replaced.
     * Example: from a plain SFTP manager to an S3 manager gives 8, from null to a non-S3 manager
     * gives 0, and two nulls give 3.
     */
    private int correctTransferringDirection(SftpManager fromManager, SftpManager
            toManager, int defaultDirection){
        if (fromManager == null && toManager == null) {
            defaultDirection = 3;
        } else if (fromManager == null && toManager != null) {
            defaultDirection = toManager.isS3Manager() ? 7 : 0;
        } else if (fromManager != null && toManager == null) {
            defaultDirection = fromManager.isS3Manager() ? 4 : 2;
        } else if (fromManager != null && toManager != null) {
            if(fromManager.isS3Manager() && toManager.isS3Manager()){
                defaultDirection = 6;
            }else if(fromManager.isS3Manager() && !toManager.isS3Manager()) {
                defaultDirection = 5;
            }else if (!fromManager.isS3Manager() && toManager.isS3Manager()) {
                defaultDirection = 8;
            }else if(!fromManager.isS3Manager() && !toManager.isS3Manager()){
                defaultDirection = 1;
            }
        }
        return defaultDirection;
    }

    /**
     * Lists path/entry and returns its children with paths relative to the scan root. Example:
     * entry "docs" with child "a.txt" yields an entry whose path is "docs" + separator + "a.txt".
     * A failed listing reports lsFinishedError without the status.
     */
    private void lsDirectory(final String path, final FileSystemEntry entry, final LsCallback lsCallback) {
        final List<FileSystemEntry> foundEntriesByLs = new ArrayList<>();
        mSftpClient.listPath(updatePath(String.format("%s/%s", path, entry.getPath())),
                new IListDirCallback() {
                    @Override
                    public void onSuccess(DirEntry[] entries) {
                        for (DirEntry child : Arrays.asList(entries)) {
                            // The server listing includes the directory itself and its parent;
                            // skipping them keeps the scan from looping back up the tree.
                            if (!".".equals(child.getName()) && !"..".equals(child.getName())) {
                                FileSystemEntry entry1 = FileSystemEntry.fromDirEntry(child);
                                entry1.setPath(entry.getPath() + File.separator + child.getName());
                                foundEntriesByLs.add(entry1);
                            }
                        }
                        lsCallback.lsFinishedSuccess(foundEntriesByLs);
                    }

                    @Override
                    public void onError(int status) {
                        lsCallback.lsFinishedError();
                    }
                });
    }

    /**
     * Breadth-first scan: every entry of the current level is added to resultList, then all
     * folders of that level are listed at once, and the next level starts only after each of those
     * listings has answered. Folders therefore appear before their contents. Example: [a (folder),
     * f] gives resultList [a, f], then listing a gives [a/x], which is added on the next pass.
     */
    private void scanEntries(final String absPath, final List<FileSystemEntry> resultList,
                                     final List<FileSystemEntry> entries,
                                     final ScanFolderCallback scanFolderCallback) {
        final List<FileSystemEntry> folders = new ArrayList<>();
        final List<FileSystemEntry> entriesForNextStep = new ArrayList<>();
        for (FileSystemEntry e : entries) {
            if (e.isFolder()) {
                resultList.add(e);
                folders.add(e);
            } else {
                resultList.add(e);
            }
        }

        final int countOfFolders = folders.size();
        // No folders means no deeper level, so the scan ends here; this also covers an empty
        // entries list.
        if (countOfFolders == 0) {
            scanFolderCallback.scanFinished();
        } else {
            // One callback is shared by all folders of this level, and its counter counts answers
            // of either kind, so the recursion runs exactly once, when the last folder answers.
            LsCallback folderLsCallback = new LsCallback() {
                int callbacksCounter = 0;
                @Override
                public void lsFinishedSuccess(List<FileSystemEntry> nextLevelEntries) {
                    entriesForNextStep.addAll(nextLevelEntries);
                    callbacksCounter++;
                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList, entriesForNextStep, scanFolderCallback);
                    }
                }

                @Override
                public void lsFinishedError() {
                    // A folder that cannot be listed still counts as answered, so it adds no
                    // children but does not stall the scan.
                    callbacksCounter++;
                    if (callbacksCounter == countOfFolders) {
                        scanEntries(absPath, resultList, entriesForNextStep, scanFolderCallback);
                    }
                }
            };
            for (FileSystemEntry e : folders) {
                lsDirectory(absPath, e, folderLsCallback);
            }
        }
    }

    /**
     * Puts a backslash before each question mark and asterisk so the client does not treat them as
     * wildcards. Backslashes are doubled first; doing it after would double the escapes just
     * added. Example: "a\b*c" becomes "a\\b\*c". Null or empty input is returned unchanged.
     */
    private String updatePath(String path) {
        if (!TextUtils.isEmpty(path)) {
            path = path.replaceAll("\\\\", "\\\\\\\\")
                    .replaceAll("\\?", "\\\\?")
                    .replaceAll("\\*", "\\\\*");
        }
        return path;
    }

    @Override
    public void cancelTransferring() {
        if (mSftpFileTransfer != null) {
            mSftpFileTransfer.stopTransfer();
        }
    }

    @Override
    public void changeMode(final String path, int permission, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        mSftpClient.changeMode(path, permission, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                // An empty string is the success signal for the listener; errors carry a readable
                // message built from the status code.
                sftpActionsListener.onChangeModeRequestFinished("");
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onChangeModeRequestFinished("Change mode error: " + SftpOptions.Companion.getErrorByCode(status));
            }
        });
    }

    @Override
    public void changePath(String fullPath, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // The server resolves the path (relative parts, links) and the resolved form, not the
        // requested one, becomes the current path.
        mSftpClient.requestRealPath(updatePath(fullPath), new IReadLinkCallback() {
            @Override
            public void onSuccess(String path) {
                mChannelPath = path;
                sftpActionsListener.onGetPathRequestFinished(path);
            }

            @Override
            public void onError(int status) {
                // On error mChannelPath keeps its old value.
                sftpActionsListener.onError(status);
            }
        });
    }

    @Override
    public void changeStorageClass(String fileName, StorageClass storageClass, S3Operations.OnS3ResponseListener listener) {
    }

    @Override
    public void connect() {
        mSftpClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        mSftpClient.close();
    }

    @Override
    public void dispose() {
        mSftpClient.dispose();
    }

    @Override
    public void fetchStorageClass(String object, S3Operations.OnS3ResponseListener listener) {
    }

    @Override
    public String getCurrentPath() {
        return mChannelPath;
    }

    @Override
    public IFileStreamController getFileReader(String filePath, IReadFileCallback callback) {
        // The client is set in the constructor, so the null branch is reached only if it has been
        // cleared.
        return this.mSftpClient != null ? this.mSftpClient.getSftpFileReader(filePath, callback) : null;
    }

    @Override
    public IFileStreamController getFileWriter(String filePath, int size, IWriteFileCallback callback) {
        return this.mSftpClient != null ? this.mSftpClient.getSftpFileWriter(filePath, size, callback) : null;
    }

    @Override
    public void getGetSizeFileModels(final boolean isFileTransferBetweenRemoteHosts, final String path, final List<FileSystemEntry> fileSystemEntries,
                                     final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // Single-element arrays let the anonymous callbacks update the running total and answer
        // count, since captured locals must be effectively final.
        final long[] totalSize = {0};
        // The listener fires once, when every stat has answered; errors add nothing.
        final int[] answers = {0};
        // With no entries no stat is sent, so this is the only place the listener can fire with a
        // zero total.
        if (fileSystemEntries.isEmpty()) {
            sftpActionsListener.onRequestSizeExecuted(isFileTransferBetweenRemoteHosts, path, 0);
        }
        for (final FileSystemEntry el : fileSystemEntries) {
            // Each entry's path is taken relative to path. Example: with two entries of 100 and 50
            // bytes the listener receives 150 after the second answer; if the second stat fails it
            // receives 100.
            final String pathToFile = String.format("%s/%s", path, el.getPath());
            mSftpClient.requestStat(pathToFile, new IStatCallback() {
                @Override
                public void onSuccess(FileAttributes attributes) {
                    totalSize[0] += attributes.getSize();
                    if (++answers[0] == fileSystemEntries.size()) {
                        sftpActionsListener.onRequestSizeExecuted(isFileTransferBetweenRemoteHosts, path, totalSize[0]);
                    }
                }

                @Override
                public void onError(int status) {
                    if (++answers[0] == fileSystemEntries.size()) {
                        sftpActionsListener.onRequestSizeExecuted(isFileTransferBetweenRemoteHosts, path, totalSize[0]);
                    }
                }
            });

        }
    }

    @Override
    public TransportLogger getLogger() {
        return mSftpClient.getLogger();
    }

    @Override
    public void getPutSizeFileModels(String path, List<FileSystemEntry> fileSystemEntries) {
        FileSystemEntryUtils.calculatePutSize(path, fileSystemEntries);
    }

    @Override
    public Bucket getS3Bucket() {
        return null;
    }

    @Override
    public AmazonS3Client getS3Client() {
        return null;
    }

    @Override
    public boolean isConnected() {
        return mSftpClient.isConnected();
    }

    @Override
    public void listPath(final SortType sortType, final List<FileSystemEntry> fileSystemEntries, final String path,
                         final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        final IListDirCallback dirCallback = new IListDirCallback() {
            @Override
            public void onSuccess(DirEntry[] nativeFootprints) {
                // The caller's list is filled in place and then sorted, so the listener receives
                // the same list object that was passed in.
                final List<DirEntry> list = Arrays.asList(nativeFootprints);
                if (list.size() != 0) {
                    FileSystemEntry.fillEntries(list, fileSystemEntries);
                }

                FileSystemEntryUtils.sortEntries(fileSystemEntries, path, sortType);
                sftpActionsListener.onLsRequestFinished(fileSystemEntries, "");
            }

            @Override
            public void onError(int status) {
                // On error the list is passed back as it was, and the message carries the raw
                // status code rather than the text from SftpOptions.
                sftpActionsListener.onLsRequestFinished(fileSystemEntries,
                        "LS error: " + status);
            }
        };
        mSftpClient.listPath(updatePath(path), dirCallback);
    }

    @Override
    public void makeDirectory(final String path, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        mSftpClient.makeSftpDirectory(path, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                sftpActionsListener.onMkDirRequestFinished("");
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.Companion.getErrorByCode(status));
            }
        });
    }

    @Override public List<FileSystemEntry> prepareListFilesForUpload(String remoteDir, List<FileSystemEntry> entries) {
        return FileSystemEntryUtils.prepareListForUpload(remoteDir, entries);
    }

    @Override
    public void prepareListForDeleteAndGet(final boolean isForGet, final boolean isLocal, final String parentPath, final List<FileSystemEntry> filesToHandle, final OnLibTermiusSftpSessionActionListener listener) {
        final List<FileSystemEntry> resultList = new ArrayList<>();
        scanEntries(parentPath, resultList, filesToHandle, new ScanFolderCallback() {
            @Override
            public void scanFinished() {
                listener.onFilesListPrepared(isForGet, isLocal, parentPath, resultList);
            }
        });
    }

    @Override
    public void remove(final String path, boolean isDir, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // Directory and file removal report through different listener methods; the failing path
        // is passed only on error so the caller can show which item failed. The click listeners
        // given for directories do nothing.
        mSftpClient.removeFileOrDirectory(isDir, path, isDir ? new IGeneralCallback() {
            @Override
            public void onSuccess() {
                sftpActionsListener.onRmDirRequestFinished("", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onRmDirRequestFinished("Error: " + SftpOptions.Companion.getErrorByCode(status), path, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        } : new IGeneralCallback() {
            @Override
            public void onSuccess() {
                sftpActionsListener.onRmRequestFinished("", "");
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onRmRequestFinished("Error: " + SftpOptions.Companion.getErrorByCode(status), path);
            }
        });
    }

    @Override
    public void rename(final String oldName, final String newName, final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // Renaming to the same name sends no request and is reported as a success.
        if (!newName.equals(oldName)) {
            mSftpClient.rename(oldName, newName, new IGeneralCallback() {
                @Override
                public void onSuccess() {
                    sftpActionsListener.onRenameRequestFinished("");
                }

                @Override
                public void onError(int status) {
                    sftpActionsListener.onRenameRequestFinished("Rename error: " + SftpOptions.Companion.getErrorByCode(status));
                }
            });
        } else {
            sftpActionsListener.onRenameRequestFinished("");
        }
    }

    @Override
    public void requestHomePath(final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // The empty path is resolved by the server, and the result becomes the current path.
        // Errors leave mChannelPath unchanged and go to the listener's onError.
        mSftpClient.requestRealPath("", new IReadLinkCallback() {

            @Override
            public void onSuccess(String path) {
                mChannelPath = path;
                sftpActionsListener.onGetHomePathRequestFinished(path);
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onError(status);
            }
        });
    }

    public void setChannelPath(String channelPath) {
        mChannelPath = channelPath;
    }

    @Override
    public void transferDirectory(final int direction,
                                  final boolean isLastFileEntry,
                                  final String pathForMkDir,
                                  final OnLibTermiusSftpSessionActionListener sftpActionsListener) {
        // Creates the destination folder; success reports the entry as transferred so the caller
        // can move on. An error is reported through the mkdir listener instead, so
        // onFileTransferred is not called for that entry.
        mSftpClient.makeSftpDirectory(pathForMkDir, new IGeneralCallback() {
            @Override
            public void onSuccess() {
                sftpActionsListener.onFileTransferred(direction, isLastFileEntry);
            }

            @Override
            public void onError(int status) {
                sftpActionsListener.onMkDirRequestFinished("Error: " + SftpOptions.Companion.getErrorByCode(status));
            }
        });
    }

    @Override
    public void transferFile(int direction,
                             final String sourcePath,
                             final String fileName,
                             final String destinationPath,
                             final boolean isLastFileEntry,
                             final boolean isFolder,
                             SftpManager fromManager,
                             SftpManager toManager,
                             final SftpProgressMonitor sftpProgressMonitorCallback,
                             final OnLibTermiusSftpSessionActionListener sftpActionsListener) {

            // The direction passed in is replaced by the one derived from the managers, so the
            // switch below depends only on which sides are local, SFTP or S3.
            direction = correctTransferringDirection(fromManager,
                    toManager, direction);

            if (isFolder) {
                switch (direction) {
                    // S3 to remote, local to S3, remote to S3: create the folder in the destination session
                    case 5:
                    case 7:
                    case 8:
                        String remoteDestinationPath = String.format("%s/%s",
                                toManager.getFileSystemSession()
                                        .getCurrentPath(), fileName);

                        toManager.getFileSystemSession()
                                .transferDirectory(direction,
                                        isLastFileEntry,
                                        remoteDestinationPath,
                                        sftpActionsListener);
                        break;
                    // local to remote, remote to remote
                    case 0:
                    case 1:
                        String remoteDestinationPath2 = String.format("%s/%s",
                                toManager.getFileSystemSession()
                                        .getCurrentPath(), fileName);

                        toManager.getFileSystemSession()
                                .transferDirectory(direction,
                                        isLastFileEntry,
                                        remoteDestinationPath2,
                                        sftpActionsListener);
                        break;
                    // remote to local, S3 to local: create the folder on the device
                    case 2:
                    case 4:
                        // The local folder is created at destinationPath and the entry is reported
                        // as transferred whether or not mkdir succeeds.
                        File file = new File(destinationPath);
                        file.mkdir();
                        sftpActionsListener.onFileTransferred(direction, isLastFileEntry);
                        break;
                    // Codes 3 and 6 (both sides local, or both S3) do nothing for folders, and the
                    // listener is not called.
                    default:
                        break;
                }
            } else {
                String filePath = String.format("%s/%s",
                        sourcePath, fileName);

                AmazonS3Client s3Client = null;
                Bucket s3bucket = null;

                // An S3 client and bucket are passed only when the destination is S3; otherwise
                // SftpFileTransfer receives nulls.
                if (toManager != null && toManager.isS3Manager()) {
                    s3Client = ((S3SftpManager) toManager).getClient();
                    s3bucket = ((S3SftpManager) toManager).getBucket();
                }

                // The transfer is stored before starting so cancelTransferring can stop it;
                // starting a new one replaces the reference to the previous transfer.
                mSftpFileTransfer = new SftpFileTransfer(direction,
                        sourcePath, fileName, destinationPath, isLastFileEntry, fromManager, toManager,
                        sftpProgressMonitorCallback, sftpActionsListener, s3Client, s3bucket);
                mSftpFileTransfer.startTransfer();
            }
    }
}
