package com.server.auditor.ssh.client.ssh.terminal;

/** Posted on the event bus the first time the SFTP tab of the terminal screen opens. */
public class SftpTabOpenedEvent {
}
