// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Parts of a file being read, then success or an SFTP status code, then close.
package com.valmenex.termius.libtermius.sftp;

public interface IReadFileCallback {
    void onFilePart(FilePart filePart);

    void onSuccess();

    void onError(int status);

    void onClose();
}
