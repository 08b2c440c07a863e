package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import com.server.auditor.ssh.client.keystore.callbacks.SelectedIdObserver;

/**
 * A sync model whose secret fields are encrypted before upload and decrypted after download.
 */
public interface Encryptable {
    void encrypt(SelectedIdObserver observer);

    void decrypt(SelectedIdObserver observer);
}
