package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the event bus when the account changed, so the navigation header shows it again.
 */
public class ResetHeaderEvent {
}
