// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. A chunk of a file being read or written.
package com.valmenex.termius.libtermius.sftp;

public class FilePart {
    private final byte[] mData;
    private final boolean mIsLastPart;

    public FilePart(byte[] data, boolean isLastPart) {
        mData = data;
        mIsLastPart = isLastPart;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isLastPart() {
        return mIsLastPart;
    }
}
