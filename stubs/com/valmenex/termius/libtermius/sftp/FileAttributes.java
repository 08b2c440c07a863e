// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Attributes of a remote file.
package com.valmenex.termius.libtermius.sftp;

public class FileAttributes {
    private final long mSize;
    private final int mPermissions;
    private final int mMtime;
    private final boolean mIsDirectory;
    private final boolean mIsLink;

    public FileAttributes(long size, int permissions, int mtime, boolean isDirectory, boolean isLink) {
        mSize = size;
        mPermissions = permissions;
        mMtime = mtime;
        mIsDirectory = isDirectory;
        mIsLink = isLink;
    }

    public long getSize() {
        return mSize;
    }

    public int getPermissions() {
        return mPermissions;
    }

    /** Modification time, seconds since the epoch. */
    public int getMtime() {
        return mMtime;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public boolean isLink() {
        return mIsLink;
    }
}
