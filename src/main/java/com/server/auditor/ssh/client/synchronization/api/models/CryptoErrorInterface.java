package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * A downloaded item that can fail to decrypt; getId is its server id.
 */
public interface CryptoErrorInterface {
    int getId();
}
