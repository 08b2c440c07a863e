// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient will deliver through these types. Attributes of a remote file.
package com.valmenex.termius.libtermius.sftp;

public class FileAttributes {
    private final long mSize;

    public FileAttributes(long size) {
        mSize = size;
    }

    public long getSize() {
        return mSize;
    }
}
