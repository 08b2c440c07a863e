/*
 * Unchecked exception that carries only a message string.
 */
package com.server.auditor.ssh.client.crypto.credentials;

public final class KeyStorageException extends RuntimeException {

    public KeyStorageException(String t) {
        super(t);
    }
}
