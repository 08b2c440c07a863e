// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Result of listing a directory (including "." and "..").
package com.valmenex.termius.libtermius.sftp;

public interface IListDirCallback {
    void onSuccess(DirEntry[] entries);

    void onError(int status);
}
