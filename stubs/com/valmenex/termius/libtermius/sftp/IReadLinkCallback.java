// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Result of resolving a path to its canonical form.
package com.valmenex.termius.libtermius.sftp;

public interface IReadLinkCallback {
    void onSuccess(String path);

    void onError(int status);
}
