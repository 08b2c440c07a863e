package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.keystore.callbacks.FieldCipher;

/**
 * A sync model whose secret fields are encrypted before upload and decrypted after download.
 */
public interface Encryptable {
    void encrypt(FieldCipher cipher);

    void decrypt(FieldCipher cipher);
}
