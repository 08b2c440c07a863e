package com.server.auditor.ssh.client.crypto;

/**
 * What a @Cryptable field holds when decryption fails: UNCHANGED keeps the stored value.
 */
public enum DecryptionFallback {
    UNCHANGED
}
