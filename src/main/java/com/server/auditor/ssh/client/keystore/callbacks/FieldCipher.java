package com.server.auditor.ssh.client.keystore.callbacks;

/**
 * Encrypts and decrypts one field value for the sync models (SshConfigBase.encrypt/decrypt).
 */
public interface FieldCipher {
    String encrypt(String value);

    String decrypt(String value);
}
