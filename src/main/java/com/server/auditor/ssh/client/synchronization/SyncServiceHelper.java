package com.server.auditor.ssh.client.synchronization;

/**
 * Starts sync with the app's server. Only passed around by the database managers so far; the
 * sync work itself comes with the sync issue.
 */
public class SyncServiceHelper {
}
