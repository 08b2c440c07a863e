package com.server.auditor.ssh.client.sessions.storage.notification;

/**
 * What changed when the session service's notification is rebuilt.
 */
public enum NotificationType {
    NOTIFICATION_NONE,
    NOTIFICATION_DESTROY_SERVICE,
    NOTIFICATION_START_CONNECTION,
    NOTIFICATION_START_SFTP_SESSION,
    NOTIFICATION_STOP_SFTP_SESSION,
    NOTIFICATION_START_PORT_FORWARDING,
    NOTIFICATION_STOP_PORT_FORWARDING
}
