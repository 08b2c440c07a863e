/*
 * Builds a FileSystemSession on a transport from the given transport creator and records it in the
 * session storage under the id fixed at construction. The id, storage and transport creator are
 * set once, and each create call asks the transport creator for a transport before making the
 * session.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.network.factory.session.base.SessionCreator;
import com.server.auditor.ssh.client.network.factory.transport.ssh.base.AbstractTransportCreator;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;

/**
 * Makes the file-system session of an SFTP connection and stores it in the session service under
 * the session id it is given.
 */
public class FileSystemSessionCreator implements SessionCreator<FileSystemSession, FileSystemSessionTransport> {

    private final long mId;
    private final SessionStorageService mStorage;
    private final AbstractTransportCreator<FileSystemSessionTransport> mTransportCreator;

    public FileSystemSessionCreator(long id, SessionStorageService storage,
                                    AbstractTransportCreator<FileSystemSessionTransport> transportCreator) {
        mId = id;
        mStorage = storage;
        mTransportCreator = transportCreator;
    }

    @Override
    public FileSystemSession create() throws Exception {
        // If the transport creator throws, nothing is saved and the exception leaves create
        // unchanged.
        FileSystemSession session = new FileSystemSession(mTransportCreator.create());
        // Saved before returning, so the session can already be found in storage by id when the
        // caller gets it.
        mStorage.saveLibTermiusSftpSession(mId, session);
        return session;
    }
}
