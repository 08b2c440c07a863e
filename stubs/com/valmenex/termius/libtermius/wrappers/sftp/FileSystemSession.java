// PLACEHOLDER, not a stand-in: holds the place of the first-commit
// src/main/java/com/valmenex/termius/libtermius/wrappers/sftp/FileSystemSession.java (still excluded:
// the SFTP engine of issue 12) so that the session service compiles. Delete this file when that one
// is brought into the build.
package com.valmenex.termius.libtermius.wrappers.sftp;

public class FileSystemSession {

    private FileSystemSession() {
    }

    public void disconnect() {
    }
}
