/*
 * Supplies SFTP-backed FileSystemSessionTransport objects, each built from the SshOptions passed
 * in at construction.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.network.factory.transport.ssh.base.AbstractTransportCreator;

/** Builds the SFTP transport of a file-system session from its SshOptions. */
public class SftpTransportCreator extends AbstractTransportCreator<FileSystemSessionTransport> {

    public SftpTransportCreator(SshOptions sshOptions) {
        super(sshOptions);
    }

    @Override
    public FileSystemSessionTransport create() {
        // Each call returns a new SftpSessionTransport, but every one shares the same SshOptions
        // object and its state.
        return new SftpSessionTransport(mSshOptions);
    }
}
