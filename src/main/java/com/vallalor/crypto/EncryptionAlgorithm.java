package com.vallalor.crypto;

import com.vallalor.crypto.cipher.Algorithm;

/**
 * Encryption algorithms of the keys, each a cipher algorithm with a key size in bits. The constant
 * names are what the settings and the keystore aliases hold.
 */
public enum EncryptionAlgorithm {
    AES_128_GCM(Algorithm.AES, 128),
    AES_256_GCM(Algorithm.AES, 256);

    private final Algorithm m_algorithm;
    private final int m_keySize;

    EncryptionAlgorithm(Algorithm algorithm, int keySize) {
        m_algorithm = algorithm;
        m_keySize = keySize;
    }

    public Algorithm getAlgorithm() {
        return m_algorithm;
    }

    public int getKeySize() {
        return m_keySize;
    }
}
