/*
 * Exposes file-system operations as a session, and delegates each operation straight to a
 * FileSystemSessionTransport. The constructor gives the transport a state listener, so transport
 * connect, disconnect and failure become this session's notifyOnConnect, notifyOnDisconnect and
 * notifyFailed calls. Failures are logged through the session logger before they are reported.
 * Most operations return nothing and deliver results through the
 * OnLibTermiusSftpSessionActionListener or S3 response listener passed with each call. Besides the
 * transport, the only state held here is a host id, which the session stores but does not read
 * itself.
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

import shared.core.app.session.common.base.BaseSession;
import shared.core.app.session.common.types.SessionType;
import shared.core.app.transport.common.base.SessionTransport;
import common.base.app.data.sftp.sorting.SortType;
import common.base.app.data.sftp.entries.FileSystemEntry;

import java.util.List;

public class FileSystemSession extends BaseSession<FileSystemSessionTransport> {

    /**
     * Defaults to 0 and changes only through setHostId.
     */
    private long mHostId;

    /**
     * Created by the field initializer, so it already exists when the constructor registers it
     * with the transport.
     */
    private SessionTransport.OnSessionTransportStateChanged mOnFileSystemSessionTransportStateChanged =
            new SessionTransport.OnSessionTransportStateChanged() {
        @Override
        public void onConnected() {
            notifyOnConnect();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnect();
        }

        @Override
        public void onFail(Exception e) {
            // The message is logged first, then reported through notifyFailed, the same order
            // onConnectProcessingFailed uses.
            getSessionLogger().log(e.getMessage());
            notifyFailed(e);
        }
    };

    public FileSystemSession(FileSystemSessionTransport transport) {
        super(SessionType.FileSystem, transport);
        // The inherited mTransport field is set to the same object passed to super. Registering
        // the listener then replaces any listener the transport held before.
        mTransport = transport;
        mTransport.setOnFileSystemTransportStateChangedListener(mOnFileSystemSessionTransportStateChanged);
    }

    /**
     * No extra work is done here; connect and disconnect notifications come from the transport
     * listener instead.
     */
    @Override
    protected void onConnectProcessingSuccessful() {

    }

    @Override
    protected void onDisconnectProcessingSuccessful() {

    }

    /**
     * Connect failures raised by the base session take the same log-then-notifyFailed path as
     * failures reported by the transport.
     */
    @Override
    protected void onConnectProcessingFailed(Exception e) {
        getSessionLogger().log(e.getMessage());
        notifyFailed(e);
    }

    public void cancelTransferring() {
        mTransport.cancelTransferring();
    }

    public void changeStorageClass(String currentPath, StorageClass storageClass, S3Operations.OnS3ResponseListener onS3ResponseListener) {
        mTransport.changeStorageClass(currentPath, storageClass, onS3ResponseListener);
    }

    public void changeMode(String path, int permissions, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.changeMode(path, permissions, actionListener);
    }

    public void changePath(String newPath, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.changePath(newPath, actionListener);
    }

    public String getCurrentPath() {
        return mTransport.getCurrentPath();
    }

    public IFileStreamController getFileReader(String sourcePath, IReadFileCallback readCallback) {
        return mTransport.getFileReader(sourcePath, readCallback);
    }

    public IFileStreamController getFileWriter(String filename, int writeType, IWriteFileCallback writeFileCallback) {
        return mTransport.getFileWriter(filename, writeType, writeFileCallback);
    }

    public void getGetSizeFileModels(boolean getPermissions,
                                     String currentLocalPath,
                                     List<FileSystemEntry> list,
                                     OnLibTermiusSftpSessionActionListener onActionListener) {
        mTransport.getGetSizeFileModels(getPermissions,
                currentLocalPath,
                list,
                onActionListener);
    }

    /**
     * Takes no listener and returns nothing, so whatever it computes is left entirely to the
     * transport.
     */
    public void getPutSizeFileModels(String currentLocalPath,
                                     List<FileSystemEntry> list) {
        mTransport.getPutSizeFileModels(currentLocalPath, list);
    }

    /**
     * The session's getStorageClass maps to the transport's fetchStorageClass, and the result
     * arrives through the S3 listener rather than a return value.
     */
    public void getStorageClass(String currentPath, S3Operations.OnS3ResponseListener onS3ResponseListener) {
        mTransport.fetchStorageClass(currentPath, onS3ResponseListener);

    }

    public void listPath(SortType callback,
                         List<FileSystemEntry> fileModelList,
                         String path, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.listPath(callback, fileModelList, path, actionListener);
    }

    public void makeDirectory(String directoryName, OnLibTermiusSftpSessionActionListener actionListener) {
        mTransport.makeDirectory(directoryName, actionListener);
    }

    public void prepareListForDeleteAndGet(boolean isDelete,
                                           boolean needGetSizeOfFolder,
                                           String currentLocalPath,
                                           List<FileSystemEntry> list,
                                           OnLibTermiusSftpSessionActionListener onActionListener) {
        mTransport.prepareListForDeleteAndGet(isDelete,
                needGetSizeOfFolder,
                currentLocalPath,
                list,
                onActionListener);
    }

    /**
     * Unlike most operations here, this one returns its result directly: the list from the
     * transport's prepareListFilesForUpload.
     */
    public List<FileSystemEntry> prepareListOfLocalFiles(String currentLocalPath,
                                                   List<FileSystemEntry> fileList) {
        return mTransport.prepareListFilesForUpload(currentLocalPath, fileList);
    }

    /**
     * The first argument is the path to remove. isDir tells the transport which
     * kind of entry it is.
     */
    public void remove(final String path, boolean isDir, final OnLibTermiusSftpSessionActionListener sessionActionListener) {
        mTransport.remove(path, isDir, sessionActionListener);
    }

    public void rename(final String oldName,
                       final String newName,
                       final OnLibTermiusSftpSessionActionListener sessionActionListener) {
        mTransport.rename(oldName, newName, sessionActionListener);
    }

    public void requestHomePath(OnLibTermiusSftpSessionActionListener sessionActionListener) {
        mTransport.requestHomePath(sessionActionListener);
    }

    /**
     * direction and isFirstCall are passed through unchanged; what they mean is decided by the
     * transport implementation.
     */
    public void transferDirectory(int direction, boolean isFirstCall, String path,
                                  OnLibTermiusSftpSessionActionListener sessionActionListener) {
        mTransport.transferDirectory(direction, isFirstCall, path, sessionActionListener);
    }

    public void transferFile(int direction,
                             String path,
                             String sourcePath,
                             String resultPath,
                             boolean isResume,
                             boolean filter,
                             SftpManager destination,
                             SftpManager transferring,
                             SftpProgressMonitor progressMonitor,
                             final OnLibTermiusSftpSessionActionListener sessionActionListener) {
        // All ten arguments reach the transport in the same order they are received.
        mTransport.transferFile(direction, path, sourcePath, resultPath, isResume, filter, destination, transferring, progressMonitor, sessionActionListener);
    }

    /**
     * The host id is kept only on the session; no transport call here receives it.
     */
    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }

    /**
     * The client and bucket both come from the transport, so they reflect whatever S3 account and
     * bucket that transport is bound to.
     */
    public AmazonS3Client getS3Client() {
        return mTransport.getS3Client();
    }

    public Bucket getS3Bucket() {
        return mTransport.getS3Bucket();
    }
}
