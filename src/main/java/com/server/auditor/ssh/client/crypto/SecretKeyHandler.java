package com.server.auditor.ssh.client.crypto;

import javax.crypto.SecretKey;

/**
 * Receives a secret key to load, save or replace.
 */
public interface SecretKeyHandler {
    void handle(SecretKey key);
}
