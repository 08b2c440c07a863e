package com.valmenex.termius.libtermius.wrappers.sftp;

import android.view.View;

import common.base.app.data.sftp.entries.FileSystemEntry;

import java.util.List;

/**
 * Answers of a file-system session to the requests of its panel. An empty message means success;
 * otherwise it is the error to show.
 */
public interface OnLibTermiusSftpSessionActionListener {
    void onLsRequestFinished(List<FileSystemEntry> entries, String error);

    void onGetPathRequestFinished(String path);

    void onGetHomePathRequestFinished(String path);

    void onMkDirRequestFinished(String error);

    void onRenameRequestFinished(String error);

    void onRmRequestFinished(String error, String path);

    void onRmDirRequestFinished(String error, String path, View.OnClickListener retryListener);

    void onChangeModeRequestFinished(String error);

    void onRequestSizeExecuted(boolean isSourceManager, String path, long size);

    void onFilesListPrepared(boolean isForGet, boolean isLocal, String parentPath, List<FileSystemEntry> entries);

    void onFileTransferred(int direction, boolean isLast);

    void onError(int status);

    void showErrorMessage(String message);
}
