/*
 * Defines the operations a concrete file-system backend must provide for FileSystemSession:
 * navigation, listing, permission changes, deletion, renaming, directory and file transfer, stream
 * readers and writers, and S3 storage-class access. The constructor fixes the session type to
 * FileSystem for every subclass. Most operations return nothing and report through a listener
 * argument. getCurrentPath, getFileReader, getFileWriter, prepareListFilesForUpload, getS3Client
 * and getS3Bucket return their values directly. The only concrete behavior is storing the state
 * listener through which the transport reports connection changes to its session.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.termius.libtermius.sftp.IFileStreamController;
import com.valmenex.termius.libtermius.sftp.IReadFileCallback;
import com.valmenex.termius.libtermius.sftp.IWriteFileCallback;
import com.server.auditor.ssh.client.sftp.SftpProgressMonitor;
import com.server.auditor.ssh.client.transfer.S3Operations;

import shared.core.app.session.common.types.SessionType;
import shared.core.app.transport.common.base.SessionTransport;
import common.base.app.data.sftp.sorting.SortType;
import common.base.app.data.sftp.entries.FileSystemEntry;

import java.util.List;

public abstract class FileSystemSessionTransport extends SessionTransport {

    /**
     * Protected, so only subclasses can construct a transport, and each one is tagged as a
     * FileSystem session.
     */
    protected FileSystemSessionTransport() {
        super(SessionType.FileSystem);
    }

    public abstract void cancelTransferring();

    public abstract void changeStorageClass(String currentPath, StorageClass storageClass, S3Operations.OnS3ResponseListener onS3ResponseListener);

    public abstract void fetchStorageClass(String currentPath, S3Operations.OnS3ResponseListener onS3ResponseListener);

    public abstract void changeMode(String path, int permissions, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void changePath(String newPath, OnLibTermiusSftpSessionActionListener actionListener);

    public abstract String getCurrentPath();

    /**
     * The returned controllers follow IFileStreamController, which this package implements in
     * LocalFileReader, LocalFileWriter and S3FileReader.
     */
    public abstract IFileStreamController getFileReader(String sourcePath, IReadFileCallback readCallback);

    public abstract IFileStreamController getFileWriter(String filename, int writeType, IWriteFileCallback writeFileCallback);

    public abstract void getGetSizeFileModels(boolean getPermissions,
                                              String currentLocalPath,
                                              List<FileSystemEntry> targetList,
                                              OnLibTermiusSftpSessionActionListener onActionListener);

    public abstract void getPutSizeFileModels(String currentLocalPath, List<FileSystemEntry> targetList);

    public abstract void listPath(SortType callback,
                                  List<FileSystemEntry> fileModelList,
                                  String path,
                                  OnLibTermiusSftpSessionActionListener actionListener);

    public abstract void makeDirectory(String directoryName, OnLibTermiusSftpSessionActionListener actionListener);

    /**
     * Returns a list rather than using a listener; FileSystemSession.prepareListOfLocalFiles
     * forwards to it.
     */
    public abstract List<FileSystemEntry> prepareListFilesForUpload(String currentLocalPath, List<FileSystemEntry> fileList);

    public abstract void prepareListForDeleteAndGet(boolean isDelete,
                                                    boolean needGetSizeOfFolder,
                                                    String currentLocalPath,
                                                    List<FileSystemEntry> targetList,
                                                    OnLibTermiusSftpSessionActionListener onActionListener);

    public abstract void remove(final String path, boolean isDir, final OnLibTermiusSftpSessionActionListener sessionActionListener);

    public abstract void rename(final String oldName, final String newName, final OnLibTermiusSftpSessionActionListener sessionActionListener);

    public abstract void requestHomePath(OnLibTermiusSftpSessionActionListener sessionActionListener);

    /**
     * Final, so subclasses cannot change how the listener is stored. A second call replaces the
     * first listener rather than adding another.
     */
    public final void setOnFileSystemTransportStateChangedListener(OnSessionTransportStateChanged listener) {
        mOnSessionTransportStateChanged = listener;
    }

    public abstract void transferDirectory(int direction, boolean isFirstCall, String path,
                                  OnLibTermiusSftpSessionActionListener sessionActionListener);

    /**
     * Receives the same ten parameters, in the same order, that FileSystemSession.transferFile is
     * given.
     */
    public abstract void transferFile(int direction,
                             String path,
                             String sourcePath,
                             String resultPath,
                             boolean isResume,
                             boolean filter,
                             SftpManager destination,
                             SftpManager transferring,
                             SftpProgressMonitor progressMonitor,
                             final OnLibTermiusSftpSessionActionListener sessionActionListener);

    /**
     * Declared abstract, so every backend subclass must supply both S3 getters.
     */
    public abstract AmazonS3Client getS3Client();

    public abstract Bucket getS3Bucket();
}
