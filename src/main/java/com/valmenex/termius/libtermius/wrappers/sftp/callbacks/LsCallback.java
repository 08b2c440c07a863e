package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import common.base.app.data.sftp.entries.FileSystemEntry;

import java.util.List;

/** The answer to listing one folder during a folder scan. */
public interface LsCallback {
    void lsFinishedSuccess(List<FileSystemEntry> entries);

    void lsFinishedError();
}
