package com.valmenex.termius.libtermius.wrappers.sftp.callbacks;

import common.base.app.data.sftp.entries.FileSystemEntry;

import java.util.List;

/** Every entry under the chosen ones, once a size scan has listed them. */
public interface CalculateSizeCallback {
    void onLsResult(List<FileSystemEntry> entries);
}
