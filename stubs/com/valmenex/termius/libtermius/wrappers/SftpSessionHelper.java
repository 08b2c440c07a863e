// PLACEHOLDER, not a stand-in: holds the place of the first-commit
// src/main/java/com/valmenex/termius/libtermius/wrappers/SftpSessionHelper.java (still excluded: it
// needs the SFTP engine of issue 12) so that SessionManager and the session service compile. No SFTP
// session can be opened through it. Delete this file when that one is brought into the build.
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sessions.SessionCallback;
import com.server.auditor.ssh.client.sessions.storage.notification.NotificationType;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

import java.util.ArrayList;
import java.util.List;

public final class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    public void createSftpSession(Connection connection, int id, SessionCallback onSessionCreatedListener) {
        throw new UnsupportedOperationException("SFTP sessions come with issue 12");
    }

    public void disconnectSftpSession(long id, boolean isUserAction) {
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null && storage.mLibTermiusSftpSessions.get((int) id) != null) {
            try {
                storage.mLibTermiusSftpSessions.get((int) id).disconnect();
            } catch (Exception ignored) {
            }
            storage.mLibTermiusSftpSessions.remove((int) id);
            storage.updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
        }
    }

    public void disconnectAllSftpSessions(String network) {
        for (int id : getSftpSessionIds()) {
            disconnectSftpSession(id, false);
        }
    }

    public List<Integer> getSftpSessionIds() {
        List<Integer> ids = new ArrayList<>();
        SessionStorageService storage = SessionManager.getInstance().mSessionStorageService;
        if (storage != null) {
            for (int i = 0; i < storage.mLibTermiusSftpSessions.size(); i++) {
                ids.add(storage.mLibTermiusSftpSessions.keyAt(i));
            }
        }
        return ids;
    }
}
