// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Supplies the parts of a file being written; an empty non-last part means "nothing yet".
package com.valmenex.termius.libtermius.sftp;

public interface IWriteFileCallback {
    FilePart onNextPart();

    void onFilePartDone();

    void onSuccess();

    void onError(int status);

    void onClose();
}
