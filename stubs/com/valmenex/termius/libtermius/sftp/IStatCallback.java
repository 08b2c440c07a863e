// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Result of a stat.
package com.valmenex.termius.libtermius.sftp;

public interface IStatCallback {
    void onSuccess(FileAttributes attributes);

    void onError(int status);
}
