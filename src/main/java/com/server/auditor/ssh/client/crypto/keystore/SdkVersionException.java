/*
 * Unchecked exception with a message. EncryptionSelector throws it when the stored SDK level is
 * above the running one.
 */
package com.server.auditor.ssh.client.crypto.keystore;

public final class SdkVersionException extends RuntimeException {

    public SdkVersionException(String t) {
        super(t);
    }
}
