package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import com.valmenex.termius.libtermius.wrappers.sftp.OnLibTermiusSftpSessionActionListener;

import common.base.app.data.sftp.entries.FileSystemEntry;
import common.base.app.data.sftp.sorting.SortType;

import java.util.List;

/** Called once a bucket listing has been read into the tree, to list the current folder from it. */
public interface S3ParseCallback {
    void parseS3Finished(SortType options, List<FileSystemEntry> result, String path,
                         OnLibTermiusSftpSessionActionListener listener);
}
