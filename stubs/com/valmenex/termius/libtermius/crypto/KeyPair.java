// Stand-in for the maker's native libtermius crypto (not obtainable): an X25519 key pair as raw
// 32-byte keys, either of which may be absent.
package com.valmenex.termius.libtermius.crypto;

public class KeyPair {
    private final byte[] mPublicKey;
    private final byte[] mPrivateKey;

    public KeyPair(byte[] publicKey, byte[] privateKey) {
        mPublicKey = publicKey;
        mPrivateKey = privateKey;
    }

    public byte[] getPublicKey() {
        return mPublicKey;
    }

    public byte[] getPrivateKey() {
        return mPrivateKey;
    }
}
