// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. One entry of a directory listing: its name, the server's ls-style line and attributes.
package com.valmenex.termius.libtermius.sftp;

public class DirEntry {
    private final String mName;
    private final String mLongName;
    private final FileAttributes mAttributes;

    public DirEntry(String name, String longName, FileAttributes attributes) {
        mName = name;
        mLongName = longName;
        mAttributes = attributes;
    }

    public String getName() {
        return mName;
    }

    public String getLongName() {
        return mLongName;
    }

    public FileAttributes getAttributes() {
        return mAttributes;
    }
}
