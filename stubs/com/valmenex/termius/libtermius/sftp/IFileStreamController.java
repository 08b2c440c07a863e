// Stand-in for the maker's native libtermius SFTP API (not obtainable); the SFTP calls of
// wrappers.LibTermiusSshClient deliver through these types. Controls a file read or write: start/resume, pause after the current part, cancel (ends with onClose), free.
package com.valmenex.termius.libtermius.sftp;

public interface IFileStreamController {
    void start();

    void suspend();

    void close();

    void dispose();
}
