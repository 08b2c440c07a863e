// Stand-in for the maker's native libtermius crypto (not obtainable): one symmetric key and the
// authenticated cipher over it (ChaCha20-Poly1305, Bouncy Castle). A ciphertext is
// [version 4][algorithm 1][12-byte random nonce][encrypted data + 16-byte tag]. Each call records its
// outcome in the last error (0 = success); a system whose key could not be set up fails every call.
package com.valmenex.termius.libtermius.crypto;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

public class CryptoSystem {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_KEY = 1;
    public static final int ERROR_BAD_INPUT = 2;
    public static final int ERROR_BAD_VERSION = 3;
    public static final int ERROR_AUTHENTICATION = 4;
    public static final int ERROR_DISPOSED = 5;

    static final int KEY_SIZE = 32;
    static final int VERSION = 4;
    static final int ALGORITHM = 1;
    private static final int NONCE_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final int HEADER_SIZE = 2 + NONCE_SIZE;

    private byte[] mKey;
    private int mLastError;
    private boolean mDisposed;

    CryptoSystem(byte[] key, int error) {
        mKey = key;
        mLastError = key == null && error == ERROR_NONE ? ERROR_NO_KEY : error;
    }

    public byte[] encrypt(byte[] plain) {
        if (!ready()) {
            return null;
        }
        if (plain == null) {
            mLastError = ERROR_BAD_INPUT;
            return null;
        }
        byte[] out = new byte[HEADER_SIZE + plain.length + TAG_BITS / 8];
        out[0] = VERSION;
        out[1] = ALGORITHM;
        byte[] nonce = new byte[NONCE_SIZE];
        Utils.RANDOM.nextBytes(nonce);
        System.arraycopy(nonce, 0, out, 2, NONCE_SIZE);
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(true, new AEADParameters(new KeyParameter(mKey), TAG_BITS, nonce));
        int length = cipher.processBytes(plain, 0, plain.length, out, HEADER_SIZE);
        try {
            cipher.doFinal(out, HEADER_SIZE + length);
        } catch (InvalidCipherTextException e) {
            mLastError = ERROR_AUTHENTICATION;
            return null;
        }
        mLastError = ERROR_NONE;
        return out;
    }

    public byte[] decrypt(byte[] cipherText) {
        if (!ready()) {
            return null;
        }
        if (cipherText == null || cipherText.length < HEADER_SIZE + TAG_BITS / 8) {
            mLastError = ERROR_BAD_INPUT;
            return null;
        }
        if (cipherText[0] != VERSION || cipherText[1] != ALGORITHM) {
            mLastError = ERROR_BAD_VERSION;
            return null;
        }
        byte[] nonce = Arrays.copyOfRange(cipherText, 2, HEADER_SIZE);
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(false, new AEADParameters(new KeyParameter(mKey), TAG_BITS, nonce));
        byte[] out = new byte[cipher.getOutputSize(cipherText.length - HEADER_SIZE)];
        int length = cipher.processBytes(cipherText, HEADER_SIZE, cipherText.length - HEADER_SIZE, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            mLastError = ERROR_AUTHENTICATION;
            return null;
        }
        mLastError = ERROR_NONE;
        return length == out.length ? out : Arrays.copyOf(out, length);
    }

    public int getLastError() {
        return mLastError;
    }

    public int getLastErrorAndDispose() {
        int error = mLastError;
        dispose();
        return error;
    }

    /**
     * Wipes the key; every later call fails.
     */
    public void dispose() {
        if (mKey != null) {
            Arrays.fill(mKey, (byte) 0);
            mKey = null;
        }
        mDisposed = true;
    }

    private boolean ready() {
        if (mDisposed) {
            mLastError = ERROR_DISPOSED;
            return false;
        }
        if (mKey == null) {
            mLastError = ERROR_NO_KEY;
            return false;
        }
        return true;
    }
}
