package com.valmenex.terminal.transport.ssh.keys;

/**
 * The algorithm of an SSH key; NONE while it is not known.
 */
public enum SshKeyType {
    RSA,
    DSA,
    ECDSA,
    ED25519,
    NONE
}
