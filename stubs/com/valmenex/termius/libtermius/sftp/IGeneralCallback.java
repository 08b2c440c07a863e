// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Result of mkdir, remove, rename and chmod.
package com.valmenex.termius.libtermius.sftp;

public interface IGeneralCallback {
    void onSuccess();

    void onError(int status);
}
